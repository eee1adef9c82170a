/*
 * Saves the canvas and dismisses the notice only when saveNow returns true, leaving it shown
 * otherwise.
 */
package app.altatra.canvas

internal suspend fun saveAndDismissNotice(vm: CanvasViewModel) {
    if (vm.saveNow()) vm.dismissCanvasNotice()
}
