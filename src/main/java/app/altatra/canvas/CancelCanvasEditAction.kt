/*
 * Wraps the view model's cancelCanvasEdit call as a plain no-argument callback.
 */
package app.altatra.canvas

internal class CancelCanvasEditAction(private val viewModel: CanvasViewModel) : () -> Unit {
    override fun invoke() { viewModel.cancelCanvasEdit() }
}
