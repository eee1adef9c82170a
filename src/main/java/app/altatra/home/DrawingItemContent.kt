/*
 * Shows one saved drawing as a fixed-width card in the gallery's lazy list. The drawing is looked
 * up by index, and the card's open and delete handlers are built from it. Tapping the card passes
 * the drawing to the open callback. The delete button only stores the drawing in the shared
 * confirmDelete state, so nothing is removed here. The thumbnail is decoded from the file path the
 * view model gives for the drawing's id. Decoding runs on the IO dispatcher and starts again when
 * the id or modifiedMs changes.
 */
package app.altatra.home

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.altatra.designsystem.GlassPanel
import app.altatra.designsystem.Ink
import app.altatra.designsystem.QuietAction
import app.altatra.designsystem.UiText
import app.altatra.designsystem.pressable
import app.altatra.doc.DrawingMeta
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// LazyList item body for the drawings section.
class DrawingItemContent(
    private val items: List<DrawingMeta>,
    private val model: HomeViewModel,
    private val onOpen: (DrawingMeta) -> Unit,
    private val confirmDelete: MutableState<DrawingMeta?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie in 0 until items.size, or the list lookup throws.
        val item = items[index]
        Box(Modifier.width(170.dp)) {
            // Keyed on onOpen and item, so recompositions reuse one handler instance and a new one
            // is built only when either changes.
            val openItem = remember(onOpen, item) { OpenDrawingAction(onOpen, item) }
            // Keyed only on item; the confirmDelete state object is captured once, together with
            // the first drawing seen at this position.
            val deleteItem = remember(item) { DeleteDrawingAction(item, confirmDelete) }
            DrawingCard(item, onOpen = openItem, onDelete = deleteItem, model = model)
        }
    }
}

/**
 * Binds one drawing to the open callback, so the card gets a click handler that takes no
 * arguments.
 */
private class OpenDrawingAction(
    private val onOpen: (DrawingMeta) -> Unit,
    private val item: DrawingMeta,
) : () -> Unit {
    override fun invoke() = onOpen(item)
}

/** Asks before deleting: the gallery shows its confirmation while [confirmDelete] holds a drawing. */
private class DeleteDrawingAction(
    private val item: DrawingMeta,
    private val confirmDelete: MutableState<DrawingMeta?>,
) : () -> Unit {
    /**
     * A later tap on another card overwrites the pending drawing, so at most one drawing awaits
     * confirmation.
     */
    override fun invoke() { confirmDelete.value = item }
}

/** One saved drawing: its thumbnail on its paper colour, its title and a delete action. */
@Composable
private fun DrawingCard(item: DrawingMeta, onOpen: () -> Unit, onDelete: () -> Unit, model: HomeViewModel) {
    val tokens = Ink.tokens
    // Read off the main thread; a drawing saved again (newer modifiedMs) reads its new thumbnail.
    val thumb by produceState<ImageBitmap?>(null, item.id, item.modifiedMs) {
        value = withContext(Dispatchers.IO) {
            // decodeFile returns null for a missing or unreadable file; the safe call keeps that
            // as null instead of throwing.
            BitmapFactory.decodeFile(model.thumbnail(item.id).path)?.asImageBitmap()
        }
    }
    // The whole panel is the tap target for opening; the delete action sits inside it as its own
    // control.
    GlassPanel(Modifier.pressable(onClick = onOpen), RoundedCornerShape(18.dp), padding = PaddingValues(8.dp), opaque = true) {
        Column {
            // aspectRatio(1f) makes the preview as tall as it is wide, whatever the thumbnail's
            // proportions.
            Box(
                Modifier
                    .fillMaxWidth()
                    .aspectRatio(1f)
                    .clip(RoundedCornerShape(12.dp))
                    .background(Color(item.paper)),
            ) {
                thumb?.let {
                    // ContentScale.Fit keeps the whole thumbnail visible; any margins it leaves
                    // show the paper background beneath.
                    Image(it, item.title, Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
                }
            }
            Row(Modifier.padding(top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) gives the title all the row width the delete icon does not take; a
                // long title is cut to one line with an ellipsis.
                UiText(
                    item.title,
                    Modifier.weight(1f).padding(start = 4.dp),
                    tokens.text,
                    13.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    translate = false,
                )
                QuietAction(Icons.Rounded.Delete, "Delete", onDelete, showLabel = false)
            }
        }
    }
}
