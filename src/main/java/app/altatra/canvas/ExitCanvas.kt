/*
 * Saves the canvas and calls onExit only when saveNow returns true; the finally block resets
 * exiting even if saveNow throws or is cancelled.
 */
package app.altatra.canvas

import androidx.compose.runtime.MutableState

internal suspend fun exitCanvas(
    vm: CanvasViewModel,
    onExit: () -> Unit,
    exiting: MutableState<Boolean>,
) {
    try {
        if (vm.saveNow()) onExit()
    } finally {
        exiting.value = false
    }
}
