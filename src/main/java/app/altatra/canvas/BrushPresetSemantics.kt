/*
 * Semantics for a brush option, described by its translated spec name. The option is marked
 * selected only while selectedPresetBase reads from the shared base state a value equal to spec's
 * id.
 */
package app.altatra.canvas

import androidx.compose.runtime.MutableState
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected

import app.altatra.brushes.BrushSpec
import app.altatra.designsystem.tr

internal class BrushPresetSemantics(
    private val spec: BrushSpec,
    private val base: MutableState<String>,
) : (SemanticsPropertyReceiver) -> Unit {

    override fun invoke(s: SemanticsPropertyReceiver) {
        s.selected = selectedPresetBase(base) == spec.id
        s.contentDescription = tr(spec.name)
    }
}
