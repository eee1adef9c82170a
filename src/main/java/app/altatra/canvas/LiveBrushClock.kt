package app.altatra.canvas

import android.provider.Settings
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.platform.LocalContext
import androidx.compose.runtime.collectAsState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlin.ranges.coerceIn
import kotlinx.coroutines.delay

/**
 * Shared live-brush animation clock: the time in seconds within a 4-second loop, updated at most
 * [framesPerSecond] times per second (clamped to 15..60). It stops when disabled, when system
 * animations are turned off, or when the host is not resumed.
 */
@Composable
internal fun liveBrushTime(enabled: Boolean, framesPerSecond: Int = 60): State<Float> {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val lifecycleState by lifecycleOwner.lifecycle.currentStateFlow.collectAsState()
    val systemMotion =
        remember(context) {
            Settings.Global.getFloat(
                context.contentResolver,
                Settings.Global.ANIMATOR_DURATION_SCALE,
                1f,
            ) > 0f
        }
    return produceState(0f, enabled, lifecycleState, systemMotion, framesPerSecond) {
        if (!enabled || !systemMotion || !lifecycleState.isAtLeast(Lifecycle.State.RESUMED)) return@produceState
        var lastFrame = 0L
        // Clamped to 15..60, so 60 fps gives 16,666,666 ns between updates and 15 fps gives
        // 66,666,666 ns.
        val targetFrameNanos = 1_000_000_000L / framesPerSecond.coerceIn(15, 60)
        while (true) {
            withFrameNanos { frame ->
                if (frame - lastFrame >= targetFrameNanos - 1_000_000L) {
                    // Wraps frame time into a 4-second loop, e.g. 5.5 s of frame time yields 1.5.
                    value = (frame % 4_000_000_000L) / 1_000_000_000f
                    lastFrame = frame
                }
            }
            // Yields between frames so the loop stays cancellable and doesn't spin when frames are
            // skipped.
            delay(1)
        }
    }
}
