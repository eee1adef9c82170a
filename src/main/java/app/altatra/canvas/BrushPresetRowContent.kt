/*
 * Draws one row of a lazy list of brush presets, taking the preset at the given index from the
 * list it holds. The left column shows a stroke preview and the preset's name. The preview is
 * built from the base brush spec with the preset's size, opacity and smoothing, in the preview
 * color passed in. Tapping that column hands the preset to pickPreset. The edit and delete buttons
 * write the preset into mutable states that the caller owns.
 */
package app.altatra.canvas

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import app.altatra.brushes.BrushCatalog
import app.altatra.designsystem.InkTokens
import app.altatra.designsystem.UiText

internal class BrushPresetRowContent(
    private val items: List<BrushPreset>,
    private val t: InkTokens,
    private val vm: CanvasViewModel,
    private val onPicked: () -> Unit,
    private val previewColor: Int,
    private val editingIdState: MutableState<String?>,
    private val editorOpenState: MutableState<Boolean>,
    private val pendingDeleteState: MutableState<BrushPreset?>,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // An index outside 0 until items.size throws here, so the list's item count must come from
        // this same list.
        val p = items[i]
        Row(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(t.accentSoft).padding(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives this column all the width the button column leaves over, so the
            // buttons keep their natural size.
            Column(Modifier.weight(1f).clickable { pickPreset(vm, p, onPicked) }.padding(6.dp)) {
                BrushPreview(
                    spec = BrushCatalog.get(p.base),
                    baseColor = previewColor,
                    modifier = Modifier.fillMaxWidth().height(48.dp),
                    size = p.size,
                    opacity = p.opacity,
                    smoothing = p.smoothing,
                )
                UiText(p.name, color = t.text, fontWeight = FontWeight.Bold, maxLines = 2)
            }
            Column {
                IconButton(onClick = { openBrushEditor(p, editingIdState, editorOpenState) }) { EditIconContent(t) }
                IconButton(onClick = { requestDelete(p, pendingDeleteState) }) { DeleteIconContent(t) }
            }
        }
    }
}
