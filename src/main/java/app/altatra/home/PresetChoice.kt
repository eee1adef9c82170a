/*
 * Maps each canvas preset to the icon, title and "width × height" line a preset card shows, and
 * provides two composables for presenting such cards. Entrance plays a one-time fade-and-rise
 * whose start is delayed by its index, so a row of wrapped items appears in a stagger. ChoiceCard
 * lays out a fixed-width, pressable, opaque glass panel with an accent icon over two single-line
 * texts, which is the shape the three preset properties fit.
 */
package app.altatra.home

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CropLandscape
import androidx.compose.material.icons.rounded.CropSquare
import androidx.compose.material.icons.rounded.Description
import androidx.compose.material.icons.rounded.Smartphone
import androidx.compose.material.icons.rounded.Wallpaper
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.altatra.designsystem.GlassPanel
import app.altatra.designsystem.Ink
import app.altatra.designsystem.UiIcon
import app.altatra.designsystem.UiText
import app.altatra.designsystem.pressable
import app.altatra.doc.CanvasPreset
import kotlinx.coroutines.delay

/** The art, name and size line of a preset card in the gallery. */
val CanvasPreset.icon: ImageVector
    get() = when (this) {
        // The when has no else branch, so it compiles only while it covers every preset; a new
        // preset needs its own icon here.
        CanvasPreset.Square -> Icons.Rounded.CropSquare
        CanvasPreset.Story -> Icons.Rounded.Smartphone
        CanvasPreset.Wallpaper -> Icons.Rounded.Wallpaper
        CanvasPreset.Landscape -> Icons.Rounded.CropLandscape
        CanvasPreset.A4 -> Icons.Rounded.Description
    }
val CanvasPreset.title: String get() = label
/**
 * Builds the text from the preset's own numbers with a multiplication sign, not a letter x; a 1080
 * by 1920 preset reads "1080 × 1920".
 */
val CanvasPreset.subtitle: String get() = "$width × $height"

/** Fades and lifts its content in once, each [index] a little later than the one before. */
@Composable
fun Entrance(index: Int, content: @Composable () -> Unit) {
    // remember keeps one Animatable across recompositions, so the value is not reset to 0 each
    // time the parent recomposes.
    val shown = remember { Animatable(0f) }
    // The Unit key never changes, so the effect starts only on entering composition; leaving
    // composition cancels it, and re-entering replays from 0.
    LaunchedEffect(Unit) {
        // Index 0 starts at once and index 4 waits 180 ms.
        delay(index * 45L)
        shown.animateTo(1f, tween(280))
    }
    // The value is read inside the graphicsLayer block, so each animation frame updates only the
    // layer without recomposing. At 0 the content is invisible and 16 dp lower; at 0.5 it is half
    // opaque and 8 dp lower. Layout is untouched, so the space is taken from the first frame.
    Box(Modifier.graphicsLayer { alpha = shown.value; translationY = (1f - shown.value) * 16.dp.toPx() }) { content() }
}

/** A card that starts something new: art, a name and one line under it. */
@Composable
fun ChoiceCard(icon: ImageVector, title: String, subtitle: String, onClick: () -> Unit) {
    val tokens = Ink.tokens
    GlassPanel(
        modifier = Modifier.width(150.dp).pressable(onClick = onClick),
        shape = RoundedCornerShape(18.dp),
        padding = PaddingValues(14.dp),
        opaque = true,
    ) {
        Column {
            // The null description leaves the icon decorative; the title text carries the meaning.
            UiIcon(icon, null, Modifier.size(28.dp), tokens.accent)
            Spacer(Modifier.height(8.dp))
            // maxLines = 1 keeps every card the same height inside its fixed 150 dp width,
            // whatever the title length.
            UiText(title, color = tokens.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
            UiText(subtitle, color = tokens.textDim, fontSize = 12.sp, maxLines = 1)
        }
    }
}
