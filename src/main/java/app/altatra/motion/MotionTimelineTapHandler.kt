/*
 * Turns taps on one property's timeline track into editing state. When enabled, each tap stops
 * playback, selects the object and property, then moves the playhead, snapping to a nearby key.
 */
package app.altatra.motion

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.dp
import app.altatra.engine.MotionKey
import app.altatra.engine.MotionObject
import app.altatra.engine.MotionProperty
import app.altatra.engine.MotionScene
import kotlin.math.abs

internal class MotionTimelineTapHandler(
    private val enabled: Boolean,
    private val vm: MotionViewModel,
    private val motionObject: MotionObject,
    private val property: MotionProperty,
    private val keys: List<MotionKey>,
    private val scene: MotionScene,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures { pointer ->
            if (enabled) {
                vm.playing = false
                vm.selected = motionObject.id
                vm.property = property
                // A key's x is its share of the duration times the width. With 10000 ms over 1000
                // px, a key at 2500 ms sits at x 250, so a tap at 260 is 10 px away.
                fun distance(key: MotionKey): Float = abs(pointer.x - key.timeMs.toFloat() / scene.durationMs * size.width)
                // Snap to the nearest key within 24dp, otherwise seek to the tapped position
                vm.time =
                    keys
                        .minByOrNull(::distance)
                        ?.takeIf { key -> distance(key) < 24.dp.toPx() }
                        ?.timeMs
                        ?: (pointer.x / size.width * scene.durationMs).toLong().coerceIn(0L, scene.durationMs)
            }
        }
    }
}
