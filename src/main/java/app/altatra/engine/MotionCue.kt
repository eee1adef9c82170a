package app.altatra.engine

import kotlin.math.abs

/**
 * One motion cue: a single [property] starts at [startMs], lasts [durationMs], moves
 * [from]→[to] along [easing], and repeats according to [repeat].
 */
data class MotionCue(
    val property: MotionProperty,
    val startMs: Long,
    val durationMs: Long,
    val from: Float,
    val to: Float,
    val easing: Easing = Easing.EaseInOut,
    val repeat: CueRepeat = CueRepeat.Once,
    /** Identity of the cue within its timeline. */
    val id: Long = 0L,
) {
    /**
     * Zero-length cues are rejected so every division and modulo by durationMs below is defined;
     * the abs checks reject NaN and infinite endpoints.
     */
    init {
        require(startMs >= 0 && durationMs > 0 && abs(from) <= Float.MAX_VALUE && abs(to) <= Float.MAX_VALUE)
    }

    /** `true` when the cue drives its property downward ([to] < [from]) at [time].
     *  For [CueRepeat.PingPong] the direction alternates every [durationMs] once time has
     *  passed [startMs]; otherwise it is fixed. */
    fun reverseAt(time: Long): Boolean {
        // Despite its name, forward is true when the cue runs downward, so a PingPong cue falling
        // from 1 to 0 reports false on odd cycles.
        val forward = to < from
        if (repeat == CueRepeat.PingPong && time > startMs)
            // Example: startMs 100, durationMs 50, time 180 gives cycle 1, which is odd, so the
            // fixed direction is inverted.
            return forward xor (((time - startMs) / durationMs) % 2L == 1L)
        return forward
    }

    /** Normalized 0..1 progress through the cue at [time]. At or before [startMs] it is 0;
     *  [CueRepeat.Once] clamps to 1 after its window. For [CueRepeat.Loop] and
     *  [CueRepeat.PingPong] this is the cycle-local progress, with ping-pong running back
     *  down on odd cycles. */
    fun fraction(time: Long): Float {
        if (time <= startMs) return 0f
        val elapsed = time - startMs
        return when (repeat) {
            // Once holds its final value after the window instead of wrapping.
            CueRepeat.Once ->
                (elapsed.toDouble() / durationMs).toFloat().coerceIn(0f, 1f)
            // At exact cycle boundaries Loop returns 0, never 1.
            CueRepeat.Loop ->
                ((elapsed % durationMs).toDouble() / durationMs).toFloat()
            CueRepeat.PingPong -> {
                val cycle = elapsed / durationMs
                val p = ((elapsed % durationMs).toDouble() / durationMs).toFloat()
                // Even cycles run up, odd cycles run back down; at elapsed 75 with durationMs 50,
                // p is 0.5 and the result is 0.5 on the way back.
                if (cycle % 2L == 0L) p else 1f - p
            }
        }
    }

    /** Property value at [time], interpolated from [from] to [to] with [easing].
     *
     *  - [MotionProperty.Progress] on [CueRepeat.Loop] wraps modulo 1.
     *  - [MotionProperty.Rotation] passes through unclamped.
     *  - everything else is clamped to `0f..1f`. */
    fun at(time: Long): Float {
        val eased = easing.apply(fraction(time))
        val value = from + (to - from) * eased
        return when {
            // Double modulo keeps negative values in 0..1: -0.25 becomes 0.75.
            property == MotionProperty.Progress && repeat == CueRepeat.Loop ->
                ((value % 1f) + 1f) % 1f
            property == MotionProperty.Rotation -> value
            else -> value.coerceIn(0f, 1f)
        }
    }

    companion object {
        val properties = setOf(
            MotionProperty.Opacity,
            MotionProperty.Reveal,
            MotionProperty.Rotation,
            MotionProperty.Progress,
        )
    }
}
