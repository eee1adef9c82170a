/*
 * Saves the canvas and runs open only when saveNow returns true, so nothing opens on a false
 * result.
 */
package app.altatra.canvas

internal suspend fun saveAndOpen(vm: CanvasViewModel, open: () -> Unit) {
    if (vm.saveNow()) open()
}
