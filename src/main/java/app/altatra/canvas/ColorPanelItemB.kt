/*
 * Renders one palette swatch per lazy-list index and marks it selected when its color equals
 * vm.color. The click handler is remembered per view model and color.
 */
package app.altatra.canvas

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

class ColorPanelItemB(private val items: List<Int>, private val vm: CanvasViewModel) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val c = items[index]
        val sel = c == vm.color
        val onClick = remember(vm, c) { ColorPanelSelectColorB(vm, c) }
        Swatch(c, sel, onClick = onClick)
    }
}
