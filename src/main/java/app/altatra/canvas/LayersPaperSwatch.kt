package app.altatra.canvas

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/**
 * Shows one paper color as a selectable swatch in a lazy list; a click sets that paper through
 * vm.setPaper, and the swatch shows as selected when it equals vm.meta.paper.
 */
@Composable
inline fun LazyItemScope.LayersPaperSwatch(
    index: Int,
    items: List<Int>,
    vm: CanvasViewModel,
) {
    val paper = items[index]
    // Keyed on vm and paper so the lambda is rebuilt only when either changes, keeping Swatch from
    // recomposing needlessly.
    val onClick = remember(vm, paper) { { vm.setPaper(paper) } }
    Swatch(paper, selected = paper == vm.meta.paper, size = 24, onClick)
}
