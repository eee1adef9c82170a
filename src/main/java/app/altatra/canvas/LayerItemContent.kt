/*
 * Draws one row of the layer list inside a LazyColumn, looked up by index in items. Everything
 * shown comes from the Layer and from CanvasViewModel: the active layer id picks the highlight,
 * animationMode adds a frame toggle, and layerThumbnail supplies the preview. Taps go back through
 * vm (selectLayer, toggleAllFrames, toggleVisible), and the row never changes a layer itself. The
 * caller passes revision, which serves only as a cache key for the thumbnail.
 */
package app.altatra.canvas

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Animation
import androidx.compose.material.icons.rounded.PushPin
import androidx.compose.material.icons.rounded.SubdirectoryArrowRight
import androidx.compose.material.icons.rounded.Visibility
import androidx.compose.material.icons.rounded.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.altatra.designsystem.InkColors
import app.altatra.designsystem.InkTokens
import app.altatra.designsystem.UiText
import app.altatra.designsystem.pressable
import app.altatra.doc.Layer

class LayerItemContent(
    private val items: List<Layer>,
    private val vm: CanvasViewModel,
    private val revision: Int,
    private val tokens: InkTokens,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie within items, or the lookup throws; items is held as given, so it has to
        // match the list the LazyColumn was built from.
        val layer = items[index]
        // Only rows whose id equals activeLayerId get the accentSoft background; every other row
        // stays transparent.
        val selected = layer.id == vm.activeLayerId
        // `revision` in the key makes each layer's thumb re-load after any edit, so drawing on /
        // transforming a layer updates its list preview live.
        val thumb = remember(layer.id, revision) {
            vm.layerThumbnail(layer.id).asImageBitmap()
        }
        Row(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .background(if (selected) tokens.accentSoft else Color.Transparent)
                .pressable(scaleDown = 0.97f) { vm.selectLayer(layer.id) }
                .padding(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (layer.clipped) {
                // Show the ↳ glyph so the row reads as attached to the layer below.
                Icon(
                    Icons.Rounded.SubdirectoryArrowRight,
                    contentDescription = "Clipped to layer below",
                    tint = InkColors.pink,
                    modifier = Modifier.size(18.dp),
                )
                Spacer(Modifier.width(2.dp))
            }
            Image( // on a white backdrop so transparent areas are visible
                bitmap = thumb,
                contentDescription = null,
                modifier = Modifier
                    .size(44.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(Color.White),
            )
            Spacer(Modifier.width(10.dp))
            // weight(1f) gives the name column all leftover width, so the toggle icons stay at the
            // right edge however long the name is.
            Column(Modifier.weight(1f)) {
                UiText(layer.name, color = tokens.text, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                UiText(
                    buildString {
                        // The "Every frame" prefix appears only in animation mode, even when
                        // allFrames is set outside it.
                        if (vm.animationMode && layer.allFrames) append("Every frame · ")
                        if (layer.alphaLocked) append("🔒 ")
                        append(layer.blend.label)
                        append(" · ")
                        // toInt truncates, so opacity 0.555 gives 55.5 and shows "55%", and 1.0
                        // shows "100%".
                        append((layer.opacity * 100).toInt())
                        append("%")
                    },
                    color = tokens.textDim,
                    fontSize = 12.sp,
                )
            }
            // The pin/animation toggle shows only in animation mode; the pin icon means the layer
            // is currently shown in every frame.
            if (vm.animationMode) {
                SmallIcon(
                    if (layer.allFrames) Icons.Rounded.PushPin else Icons.Rounded.Animation,
                    if (layer.allFrames) "Shown in every frame" else "Frame by frame",
                ) { vm.toggleAllFrames(layer.id) }
            }
            // The visibility toggle is on every row, and its icon shows the layer's current
            // visible flag.
            SmallIcon(
                if (layer.visible) Icons.Rounded.Visibility else Icons.Rounded.VisibilityOff,
                "Toggle visibility",
            ) { vm.toggleVisible(layer.id) }
        }
    }
}
