package app.altatra.canvas

/** Sets the canvas paper color to [c]. */
internal class SetPaperAction(
    private val vm: CanvasViewModel,
    private val c: Int,
) : () -> Unit {
    /**
     * Forwards the fixed color [c] to the view model on each call, so one instance can serve as a
     * click handler.
     */
    override fun invoke() {
        vm.setPaper(c)
    }
}
