package app.altatra.canvas

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.altatra.designsystem.ArtButton
import app.altatra.designsystem.Ink
import app.altatra.designsystem.UiText

@Composable
private fun RailTool(
    icon: ImageVector,
    label: String,
    selected: Boolean,
    preview: (@Composable () -> Unit)? = null,
    onClick: () -> Unit,
) {
    // The preview argument is never passed to ArtButton.
    ArtButton(
        icon = icon,
        label = label,
        onClick = onClick,
        selected = selected,
        size = 56.dp,
    )
}

/** Small caption followed by its value in bold. */
@Composable
private fun SliderLabel(label: String, value: String) {
    val t = Ink.tokens
    UiText(label, color = t.textDim, size = 11.sp)
    // The value is set with mono = false, unlike the caption, which uses UiText's default.
    UiText(value, color = t.text, size = 13.sp, weight = FontWeight.Bold, mono = false)
    Spacer(Modifier.height(6.dp))
}

/**
 * A vertical slider. Drawn fill from the bottom up so a large value reads as a tall stroke.
 * [cyan] selects a cyan→violet gradient; otherwise a pink→violet gradient is used. Tap or
 * drag anywhere to set the value.
 */
@Composable
private fun VerticalSlider(
    value: Float,
    range: ClosedFloatingPointRange<Float>,
    onChange: (Float) -> Unit,
    modifier: Modifier = Modifier,
    cyan: Boolean = false,
) {
    val t = Ink.tokens
    // A value outside the range is clamped to an empty or full fill. A zero-width range divides by
    // zero; coerceIn leaves NaN as NaN, so the fill becomes undefined.
    val fraction = ((value - range.start) / (range.endInclusive - range.start)).coerceIn(0f, 1f)
    val fillBrush = if (cyan) {
        listOf(Color(0xFF3EDCF2), Color(0xFF6A5CFF))
    } else {
        listOf(Color(0xFFFF4FB8), Color(0xFF8B5CFF))
    }
    // Maps a y position to a value; the top of the slider is the range's end.
    fun valueAt(y: Float, height: Float): Float {
        // Example: with height 200 and y 50, f is 0.75, so a 0..100 range yields 75. A drag past
        // either edge clamps to the range's start or end.
        val f = (1f - (y / height).coerceIn(0f, 1f))
        return range.start + f * (range.endInclusive - range.start)
    }
    Canvas(
        modifier = modifier
            .width(28.dp)
            .pointerInputDrag { y, h -> onChange(valueAt(y, h)) },
    ) {
        // The corner radius equals the track width, so both ends are fully rounded.
        val w = 10.dp.toPx()
        val cx = size.width / 2f
        // Track.
        drawRoundRect(
            color = if (t.isDark) t.panelStrong else t.accentSoft,
            topLeft = androidx.compose.ui.geometry.Offset(cx - w / 2f, 0f),
            size = androidx.compose.ui.geometry.Size(w, size.height),
            cornerRadius = androidx.compose.ui.geometry.CornerRadius(w, w),
        )
        // Filled portion grows from the bottom with the value.
        val fillTop = size.height * (1f - fraction)
        // The gradient runs only from fillTop down to the bottom, so both colours show whatever
        // the fill height.
        drawRoundRect(
            brush = Brush.verticalGradient(fillBrush, fillTop, size.height),
            topLeft = androidx.compose.ui.geometry.Offset(cx - w / 2f, fillTop),
            size = androidx.compose.ui.geometry.Size(w, size.height - fillTop),
            cornerRadius = androidx.compose.ui.geometry.CornerRadius(w, w),
        )
        // Thumb.
        val thumbH = 22.dp.toPx()
        // The thumb's centre is clamped half a thumb inside each end, so at 0 or 1 the circle
        // stays fully on the canvas rather than being half cut off.
        val cy = fillTop.coerceIn(thumbH / 2f, size.height - thumbH / 2f)
        drawCircle(color = androidx.compose.ui.graphics.Color.White, radius = thumbH / 2f, center = androidx.compose.ui.geometry.Offset(cx, cy))
    }
}

/** Reports the pointer's y position and the element's height on tap and while dragging. */
private fun Modifier.pointerInputDrag(onY: (Float, Float) -> Unit): Modifier =
    this
        .pointerInput(Unit) { detectTapGestures { o -> onY(o.y, size.height.toFloat()) } }
        .pointerInput(Unit) {
            // Tap and drag sit in separate pointerInput blocks so a plain tap also sets the value,
            // and a drag updates it on start and on every move.
            detectDragGestures(
                onDragStart = { o -> onY(o.y, size.height.toFloat()) },
                onDrag = { change, _ ->
                    onY(change.position.y, size.height.toFloat())
                    change.consume()
                },
            )
        }
