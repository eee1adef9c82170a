package app.altatra.motion

import androidx.compose.runtime.MutableFloatState

/**
 * Sets the shared progress to the fixed value [fraction] when invoked.
 */
internal class MotionExportSequenceProgress(
    private val fraction: Float,
    private val progress: MutableFloatState,
) {
    suspend operator fun invoke() {
        progress.floatValue = fraction
    }
}
