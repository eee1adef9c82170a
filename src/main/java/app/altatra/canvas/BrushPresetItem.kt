/*
 * Draws one brush preset cell in a lazy list. The spec is looked up by index, then shown as a
 * fixed-size clickable column holding a brush preview and, for the active preset, a check mark.
 * The shared base state decides which preset is active, and the same state is handed to the
 * semantics and click helpers.
 */
package app.altatra.canvas

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import app.altatra.brushes.BrushSpec
import app.altatra.designsystem.InkTokens
import app.altatra.designsystem.UiIcon

/** A preview thumbnail of a brush with an accent check mark when it is the active base brush. */
internal class BrushPresetItem(
    private val items: List<BrushSpec>,
    private val base: MutableState<String>,
    private val vm: CanvasViewModel,
    private val t: InkTokens,
) {

    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // The index must lie within items, or the list lookup throws.
        val spec = items[index]
        // Reading base.value during composition means a change to it recomposes this cell, so the
        // check mark follows the current selection.
        val active = base.value == spec.id
        Column(
            Modifier
                .width(104.dp)
                .height(68.dp)
                .semantics { BrushPresetSemantics(spec, base)(this) }
                .clickable(onClick = BrushPresetSelectAction(spec, base))
                .padding(6.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // A brush's fixedColor overrides the view model colour, which is used only when
            // fixedColor is null.
            val previewColor = spec.fixedColor ?: vm.color
            // Dark backdrop for light brush colours, light backdrop otherwise
            val previewBg = Color(
                if (Color(previewColor).luminance() > 0.7f) 0xFF353041 else 0xFFF6F3FF
            )
            // The preview spans the column's inner width of 92dp, which is 104dp minus 6dp padding
            // on each side.
            BrushPreview(
                spec = spec,
                baseColor = previewColor,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(36.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(previewBg)
                    .padding(4.dp),
            )
            if (active) {
                // The null content description leaves the icon unlabelled for accessibility
                // services.
                UiIcon(Icons.Rounded.Check, null, Modifier.size(16.dp), tint = t.accent)
            }
        }
    }
}
