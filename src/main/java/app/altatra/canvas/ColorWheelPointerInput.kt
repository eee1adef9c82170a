/*
 * Handles one press-and-drag gesture on a color wheel. The first press decides whether the whole
 * drag sets hue on the ring or saturation and value in the inner square. A color is emitted for
 * the press position and for each later move until the pointer lifts.
 */
package app.altatra.canvas

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import kotlin.math.atan2
import kotlin.math.min

internal suspend fun AwaitPointerEventScope.colorWheelPointerInput(
    current: State<Int>,
    hue: MutableState<Float>,
    emit: State<(Int) -> Unit>
) {
    val down = awaitFirstDown()
    val w = size.width.toFloat()
    val h = size.height.toFloat()
    val cx = w / 2f
    val cy = h / 2f
    val radius = min(w, h) / 2f
    val thickness = radius * 0.16f
    // A press outside the inner square drags the hue ring; inside it picks saturation/value.
    val onRing = Math.hypot((down.position.x - cx).toDouble(), (down.position.y - cy).toDouble())
        .toFloat() > radius - thickness * 1.6f
    var pos = down.position
    // Saturation and value are read once at press time, so they stay fixed while the ring is
    // dragged.
    val baseHsv = hsv(current.value)
    while (true) {
        val sv = (radius - thickness * 1.6f) * 0.68f
        if (onRing) {
            val ang = Math.toDegrees(
                atan2((pos.y - cy).toDouble(), (pos.x - cx).toDouble())
            )
            // atan2 gives degrees from -180 to 180, and adding 360 before the remainder maps them
            // to 0..360, so -90 becomes 270.
            hue.value = ((ang + 360) % 360).toFloat()
            emit.value(
                android.graphics.Color.HSVToColor(
                    floatArrayOf(
                        hue.value,
                        baseHsv[1].coerceAtLeast(0.05f),
                        baseHsv[2].coerceAtLeast(0.05f)
                    )
                )
            )
        } else {
            val nx = ((pos.x - (cx - sv)) / (2 * sv)).coerceIn(0f, 1f)
            // Saturation rises left to right and value falls top to bottom, so with cx 100 and sv
            // 50, an x of 100 gives saturation 0.5.
            val ny = (1f - ((pos.y - (cy - sv)) / (2 * sv))).coerceIn(0f, 1f)
            emit.value(android.graphics.Color.HSVToColor(floatArrayOf(hue.value, nx, ny)))
        }
        val ev = awaitPointerEvent()
        val ch = ev.changes.firstOrNull()
        // The gesture ends when no change arrives or the first pointer is released.
        if (ch == null || !ch.pressed) break
        pos = ch.position
        ch.consume()
    }
}
