package app.altatra.canvas

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Redo
import androidx.compose.material.icons.automirrored.rounded.Undo
import androidx.compose.material.icons.rounded.Fullscreen
import androidx.compose.material.icons.rounded.Home
import androidx.compose.material.icons.rounded.IosShare
import androidx.compose.material.icons.rounded.Layers
import androidx.compose.material.icons.rounded.Movie
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.altatra.designsystem.ArtButton
import app.altatra.designsystem.GlassPanel
import app.altatra.designsystem.Ink
import app.altatra.designsystem.InkColors
import app.altatra.designsystem.UiIcon
import app.altatra.designsystem.UiText
import app.altatra.designsystem.pressable

/**
 * Top toolbar for the canvas, laid out as navigation, history, zoom, animation, paint mode, image
 * menu, focus mode and then share.
 */
@Composable
private fun TopBar(model: CanvasViewModel, onShare: () -> Unit, onGallery: () -> Unit, compact: Boolean, onLayers: () -> Unit = {}) {
    val t = Ink.tokens
    // Read so the bar recomposes whenever the document changes.
    model.revision
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        GlassPanel(shape = CircleShape, padding = PaddingValues(horizontal = 6.dp, vertical = 2.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                SmallIcon(Icons.Rounded.Home, "Gallery", onClick = onGallery)
            }
        }
        GlassPanel(shape = CircleShape, padding = PaddingValues(horizontal = 6.dp, vertical = 2.dp)) {
            Row {
                // Undo and redo take their enabled state from the history on each recomposition,
                // which the read of model.revision above triggers after every edit.
                SmallIcon(Icons.AutoMirrored.Rounded.Undo, "Undo", model.history.canUndo, onClick = model::undo)
                SmallIcon(Icons.AutoMirrored.Rounded.Redo, "Redo", model.history.canRedo, onClick = model::redo)
                // The Layers button appears only in compact layout, and onLayers defaults to a
                // no-op, so callers that never pass compact need not supply it.
                if (compact) SmallIcon(Icons.Rounded.Layers, "Layers", onClick = onLayers)
            }
        }
        // Tapping the zoom readout calls fitToScreen, which makes the percentage label a reset
        // control as well as a display.
        GlassPanel(
            shape = CircleShape,
            padding = PaddingValues(horizontal = 14.dp, vertical = 9.dp),
            modifier = Modifier.clickable { model.fitToScreen() },
        ) {
            UiText("${model.viewport.zoomPercent}%", color = t.text, size = 14.sp, weight = FontWeight.Bold)
        }
        GlassPanel(
            shape = CircleShape,
            padding = PaddingValues(horizontal = 12.dp, vertical = 9.dp),
            modifier = Modifier.pressable { model.animationMode = !model.animationMode; model.playFrame = null },
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                UiIcon(Icons.Rounded.Movie, "Animate", Modifier.size(36.dp), if (model.animationMode) InkColors.pink else t.text)
            }
        }
        PaintModeChip(model)
        ImageMenuButton(model)
        SmallIcon(Icons.Rounded.Fullscreen, "Focus mode") { model.setWorkspaceFocus(true) }
        // The weighted spacer takes all leftover width, which pins the share button to the
        // trailing edge however many controls come before it.
        Spacer(Modifier.weight(1f))
        ArtButton(Icons.Rounded.IosShare, "Share art", onShare)
    }
}
