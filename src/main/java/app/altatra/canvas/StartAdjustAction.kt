/*
 * Click handler that asks vm to start an adjustment of kind.
 */
package app.altatra.canvas

internal class StartAdjustAction(private val vm: CanvasViewModel, private val kind: AdjustKind) : () -> Unit { override fun invoke() { vm.startAdjust(kind) } }
