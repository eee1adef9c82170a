/*
 * Click action for a reference entry: it passes the object's id to onSelect, then sets openState
 * to false.
 */
package app.altatra.motion

import androidx.compose.runtime.MutableState

internal class MotionReferenceItemSelect(
    private val onSelect: (Long) -> Unit,
    private val obj: app.altatra.engine.MotionObject,
    private val openState: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        onSelect(obj.id)
        openState.value = false
    }
}
