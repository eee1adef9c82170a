package app.altatra.engine

/** Curve-channel interpolation for keyframes. */
object MotionCurves {
    /** Apply a keyframe interpolation mode, using the cubic curve when present. */
    fun apply(key: MotionKey, time: Float): Float {
        val curve = key.curve ?: return key.easing.apply(time)

        fun cubic(u: Float, p1: Float, p2: Float): Float {
            val inverse = 1f - u
            return 3f * inverse * inverse * u * p1 +
                3f * inverse * u * u * p2 +
                u * u * u
        }

        // The endpoints are returned exactly, which skips bisection and its rounding.
        val target = time.coerceIn(0f, 1f)
        if (target == 0f || target == 1f) return target
        // Bisect the x-curve for the parameter that reaches the target, then sample y there.
        var lo = 0f
        var hi = 1f
        // Twenty-two halvings narrow the parameter to about 2^-22, near Float resolution; the
        // x-curve must be monotonic for the bisection to find the right root.
        repeat(22) {
            val mid = (lo + hi) / 2f
            // Only curve indices 0..3 are read; a shorter list throws.
            if (cubic(mid, curve[0], curve[2]) < target) lo = mid else hi = mid
        }
        return cubic((lo + hi) / 2f, curve[1], curve[3])
    }
}
