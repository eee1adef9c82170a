/*
 * Click handler sending vm a GradientUpdate that selects index i.
 */
package app.altatra.canvas

internal class SetGradientAction(private val vm: CanvasViewModel, private val i: Int) : () -> Unit { override fun invoke() { vm.updateAdjust(GradientUpdate(i)) } }
