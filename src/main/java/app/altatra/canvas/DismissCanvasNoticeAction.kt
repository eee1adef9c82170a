/*
 * Wraps the view model's dismissCanvasNotice call as a plain no-argument callback.
 */
package app.altatra.canvas

internal class DismissCanvasNoticeAction(private val viewModel: CanvasViewModel) : () -> Unit {
    override fun invoke() { viewModel.dismissCanvasNotice() }
}
