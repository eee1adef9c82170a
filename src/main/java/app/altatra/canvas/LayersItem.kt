package app.altatra.canvas

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
inline fun LazyItemScope.LayersItem(
    index: Int,
    items: List<Int>,
    vm: CanvasViewModel,
) {
    val id = items[index]
    // Keyed on vm and id so the lambda is rebuilt only when either changes, keeping Swatch from
    // recomposing needlessly.
    val onClick = remember(vm, id) { { vm.setPaper(id) } }
    Swatch(id, selected = id == vm.meta.paper, size = 24, onClick)
}
