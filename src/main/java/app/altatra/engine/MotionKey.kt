package app.altatra.engine

/** One absolute keyframe. */
data class MotionKey(
    val timeMs: Long,
    val value: Float,
    val easing: Easing = Easing.EaseInOut,
    /** Cubic Bézier P1.x,P1.y,P2.x,P2.y for the segment to the next key.
     *  `null` uses the named [easing]. */
    val curve: List<Float>? = null,
)
