package app.altatra.engine

/** Bounds checks and clipping against the canvas rectangle. */
object CanvasBounds {
    /**
     * The largest export scale that keeps the output long side ≤ 4096 and the total
     * pixel count ≤ 8,000,000, never above [desired].
     */
    fun videoScale(
        width: Int,
        height: Int,
        desired: Float,
    ): Float {
        require(width > 0 && height > 0 && desired.isFinite() && desired > 0f)
        // For example, 1920×1080 gives byCap ≈ 2.13 and byPixels = sqrt(8,000,000 / 2,073,600) ≈
        // 1.96, so a desired 3 becomes about 1.96.
        val byCap = 4096f / maxOf(width, height)
        val byPixels = kotlin.math.sqrt(8_000_000.0 / (width.toDouble() * height))
        return minOf(desired, byCap, byPixels.toFloat())
    }

    /**
     * Right and bottom edges are exclusive, so x == width is outside. NaN and infinities are
     * rejected.
     */
    fun contains(x: Float, y: Float, width: Int, height: Int): Boolean =
        x.isFinite() && y.isFinite() && x >= 0f && y >= 0f && x < width && y < height

    /** Liang–Barsky against the canvas rectangle. Returns the visible part, or null if the
     * segment misses. */
    fun segment(a: Pt, b: Pt, left: Float, top: Float, right: Float, bottom: Float): Pair<Pt, Pt>? {
        if (listOf(a.x, a.y, b.x, b.y, left, top, right, bottom).any { !it.isFinite() }) return null
        // A zero-width or zero-height rectangle still passes and can clip the segment to a point.
        if (right < left || bottom < top) return null
        val dx = b.x.toDouble() - a.x
        val dy = b.y.toDouble() - a.y
        var t0 = 0.0
        var t1 = 1.0
        fun cut(p: Double, q: Double): Boolean {
            // When the segment is parallel to this edge, it survives only if its start lies on the
            // inner side.
            if (p == 0.0) return q >= 0.0
            val r = q / p
            // An entering edge (p < 0) raises t0 and a leaving edge lowers t1. Once they cross,
            // the segment misses.
            if (p < 0.0) {
                if (r > t1) return false
                if (r > t0) t0 = r
            } else {
                if (r < t0) return false
                if (r < t1) t1 = r
            }
            return true
        }
        if (!cut(-dx, (a.x - left).toDouble())) return null
        if (!cut(dx, (right - a.x).toDouble())) return null
        if (!cut(-dy, (a.y - top).toDouble())) return null
        if (!cut(dy, (bottom - a.y).toDouble())) return null
        return Pair(
            Pt((a.x + t0 * dx).toFloat(), (a.y + t0 * dy).toFloat()),
            Pt((a.x + t1 * dx).toFloat(), (a.y + t1 * dy).toFloat()),
        )
    }
}
