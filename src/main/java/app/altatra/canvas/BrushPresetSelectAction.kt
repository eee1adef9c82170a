/*
 * A click action that passes spec's id and the shared base state to selectPresetBase.
 */
package app.altatra.canvas

import androidx.compose.runtime.MutableState

import app.altatra.brushes.BrushSpec

internal class BrushPresetSelectAction(
    private val spec: BrushSpec,
    private val base: MutableState<String>,
) : () -> Unit {

    override fun invoke() {
        selectPresetBase(base, spec.id)
    }
}
