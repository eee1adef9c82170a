/*
 * Maps a time fraction, clamped to 0..1, onto animation progress using one of six curves, with
 * label as the display name. Each curve gives 0 at 0 and 1 at 1.
 */
package app.altatra.engine

/** Interpolation curves: t in [0,1] → progress. */
enum class Easing(val label: String) {
    Linear("Linear"),
    EaseInOut("Smooth"),
    EaseIn("Speed up"),
    EaseOut("Slow down"),
    Back("Overshoot"),
    Bounce("Bounce");

    fun apply(t: Float): Float {
        val x = t.coerceIn(0f, 1f)
        return when (this) {
            Linear -> x
            EaseInOut -> 0.5f - 0.5f * kotlin.math.cos(x * Math.PI).toFloat()
            EaseIn -> x * x * x
            EaseOut -> 1f - (1f - x).let { it * it * it }
            // Goes above 1 once x passes about 0.37 (0.5 gives about 1.088) and comes back to
            // exactly 1 at x = 1.
            Back -> {
                val c = 1.70158f
                val u = x - 1f
                1f + u * u * ((c + 1f) * u + c)
            }
            Bounce -> bounceOut(x)
        }
    }

    /**
     * Uses four parabola arcs that break at about 0.36, 0.73 and 0.91, and each arc reaches
     * exactly 1 at its right break.
     */
    private fun bounceOut(x0: Float): Float {
        var x = x0
        val n1 = 7.5625f; val d1 = 2.75f
        return when {
            x < 1f / d1 -> n1 * x * x
            x < 2f / d1 -> { x -= 1.5f / d1; n1 * x * x + 0.75f }
            x < 2.5f / d1 -> { x -= 2.25f / d1; n1 * x * x + 0.9375f }
            else -> { x -= 2.625f / d1; n1 * x * x + 0.984375f }
        }
    }
}
