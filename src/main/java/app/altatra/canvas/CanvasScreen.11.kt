package app.altatra.canvas

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// Private helpers for the studio layout: flag reads and writes, a toggle handler,
// and the brush library panel drawn inside the glass panel.
private fun readFlag(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun toggleFlags(
    vm: CanvasViewModel,
    adjustFlag: MutableState<Boolean>,
    brushFlag: MutableState<Boolean>,
) {
    // Flips the adjust panel, so each call alternates open and closed; closing it also calls
    // cancelAdjust on the view model, while opening it leaves the view model untouched.
    val opened = !readFlag(adjustFlag)
    writeFlag(adjustFlag, opened)
    if (!opened) {
        vm.cancelAdjust()
    }
    // Runs on both open and close, so the brush library is always hidden after a toggle.
    writeFlag(brushFlag, false)
}

@Composable
private fun BoxScope.brushPanelContent(
    vm: CanvasViewModel,
    brushFlag: MutableState<Boolean>,
) {
    // Both close callbacks only hide the brush library; neither reopens the options.
    BrushLibrary(
        vm = vm,
        onCloseToOptions = {
            writeFlag(brushFlag, false)
        },
        onDismiss = {
            writeFlag(brushFlag, false)
        },
    )
}
