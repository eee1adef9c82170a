/*
 * Handles taps by selecting the bound object and seeking the model to the scene time under the
 * tap; the enabled flag is fixed when the handler is built.
 */
package app.altatra.motion

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

import app.altatra.engine.MotionObject
import app.altatra.engine.MotionScene

internal class MotionCueTapHandler(
    private val enabled: Boolean,
    private val model: MotionViewModel,
    private val obj: MotionObject,
    private val scene: MotionScene,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures { offset ->
            if (enabled) {
                // Select the object and seek to the time under the tap.
                model.select(obj.id)
                // A tap at x 150 on a width of 300 in a 6000 ms scene gives 3000; coerceIn clamps
                // taps past either edge into 0..durationMs.
                model.time = (offset.x / size.width * scene.durationMs).toLong().coerceIn(0L, scene.durationMs)
            }
        }
    }
}
