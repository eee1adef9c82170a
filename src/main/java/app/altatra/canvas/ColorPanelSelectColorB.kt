/*
 * Click handler that passes its stored color to vm.selectColor each time it runs.
 */
package app.altatra.canvas

internal class ColorPanelSelectColorB(private val vm: CanvasViewModel, private val c: Int) : () -> Unit {
    override fun invoke() {
        vm.selectColor(c)
    }
}
