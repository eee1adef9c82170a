package app.altatra.home

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.altatra.doc.DrawingMeta

// LazyList item body for the drawings section.
private class DrawingItemContent(
    private val items: List<DrawingMeta>,
    private val model: HomeViewModel,
    private val onOpen: (DrawingMeta) -> Unit,
    private val confirmDelete: MutableState<DrawingMeta?>,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Throws IndexOutOfBounds if the list shrank after the count was taken; index must stay
        // below items.size.
        val item = items[index]
        Box(Modifier.width(170.dp)) {
            // Keyed on both callback and item so a new onOpen or a replaced item rebuilds the
            // action instead of calling a stale one.
            val openItem = remember(onOpen, item) { OpenDrawingAction(onOpen, item) }
            // Keyed only on item, since confirmDelete is the same state holder for every row.
            val deleteItem = remember(item) { DeleteDrawingAction(item, confirmDelete) }
            DrawingCard(item, onOpen = openItem, onDelete = deleteItem, model = model)
        }
    }
}
