package app.altatra.engine

import kotlin.math.atan2
import kotlin.math.hypot

/**
 * Pure motion-along-path geometry. Samples the stored Bézier segments directly
 * (no Android Path object), so the playback clock does no geometry itself.
 */
object MotionPaths {

    /**
     * Flattens each segment to 32 chords and walks them by arc length. Returns a position and the
     * local tangent angle in radians for auto-orientation.
     */
    fun sample(nodes: List<VectorNode>, closed: Boolean, progress: Float): Pair<Pt, Float> {
        // With fewer than two nodes there is no segment to walk, so the lone node (or the origin
        // when empty) is returned with a zero angle.
        if (nodes.size < 2) {
            val p = nodes.firstOrNull()?.let { Pt(it.x, it.y) } ?: Pt(0f, 0f)
            return p to 0f
        }
        // Each segment adds only its 32 interior-to-end samples, so seeding the first node keeps
        // shared endpoints from appearing twice.
        val points = mutableListOf(Pt(nodes[0].x, nodes[0].y))
        // A closed path appends the first node again, adding the closing segment back to the
        // start.
        for ((a, b) in (if (closed) nodes + nodes[0] else nodes).zipWithNext()) {
            for (step in 1..32) {
                val t = step / 32f
                val u = 1f - t
                val p0 = u * u * u
                val p1 = 3f * u * u * t
                val p2 = 3f * u * t * t
                val p3 = t * t * t
                points.add(
                    Pt(
                        x = p0 * a.x + p1 * a.outX + p2 * b.inX + p3 * b.x,
                        y = p0 * a.y + p1 * a.outY + p2 * b.inY + p3 * b.y
                    )
                )
            }
        }
        val segs = points.zipWithNext { p, q -> Geometry.distance(p, q) }
        val total = segs.sum()
        val target = total * progress.coerceIn(0f, 1f)
        // Zero-length chords carry no direction; the last visible one catches float drift when
        // target equals total, so progress 1 still lands on a chord with a real tangent.
        val finalVisibleSegment = segs.indexOfLast { it > 1e-6f }
        var walked = 0f
        for ((i, len) in segs.withIndex()) {
            // Skipping degenerate chords avoids a zero division and an undefined atan2 angle.
            if (len <= 1e-6f) continue
            if (walked + len >= target || i == finalVisibleSegment) {
                val p = points[i]
                val q = points[i + 1]
                // With target 5 on a chord starting at walked 4 with length 2, t is 0.5, the chord
                // midpoint.
                val t = if (len > 0f) ((target - walked) / len).coerceIn(0f, 1f) else 0f
                return Pt(x = p.x + (q.x - p.x) * t, y = p.y + (q.y - p.y) * t) to
                        atan2((q.y - p.y).toDouble(), (q.x - p.x).toDouble()).toFloat()
            }
            walked += len
        }
        // Reached only when every chord is degenerate, for example all nodes coincide.
        return points.last() to 0f
    }

    /**
     * The inverse of [sample] — world point → progress 0..1 along the path, by projecting onto each
     * transformed chord. Progress is absolute arc position over the total length, matching [sample];
     * ties (a self-crossing) keep the earliest.
     */
    fun nearestProgress(nodes: List<VectorNode>, closed: Boolean, matrix: MotionMatrix, target: Pt): Float {
        if (nodes.size < 2) return 0f
        var bestDist = Float.POSITIVE_INFINITY
        var bestS = 0f
        var total = 0f
        // Sampling matches sample so that progress values line up between the two functions.
        val segs = (if (closed) nodes + nodes[0] else nodes).zipWithNext()
        for ((a, b) in segs) {
            var prev = Pt(a.x, a.y)
            for (step in 1..32) {
                val t = step / 32f
                val u = 1f - t
                val q = Pt(
                    u * u * u * a.x + 3f * u * u * t * a.outX + 3f * u * t * t * b.inX + t * t * t * b.x,
                    u * u * u * a.y + 3f * u * u * t * a.outY + 3f * u * t * t * b.inY + t * t * t * b.y
                )
                // Distance is measured after the matrix transform, but arc length uses
                // untransformed points, keeping progress in the same units as sample.
                val p0 = matrix.point(prev.x, prev.y)
                val p1 = matrix.point(q.x, q.y)
                val dx = p1.x - p0.x
                val dy = p1.y - p0.y
                val len2 = dx * dx + dy * dy
                val f = if (len2 > 1e-7f) {
                    (((target.x - p0.x) * dx + (target.y - p0.y) * dy) / len2).coerceIn(0f, 1f)
                } else 0f
                // Distance from target to the clamped projection onto this transformed chord.
                val dist = hypot(p0.x + dx * f - target.x, p0.y + dy * f - target.y)
                val seg = hypot(q.x - prev.x, q.y - prev.y)
                // Strict less-than keeps the earliest chord on ties.
                if (dist < bestDist) {
                    bestDist = dist
                    bestS = total + seg * f
                }
                total += seg
                prev = q
            }
        }
        // A path of zero length has no meaningful progress, so 0 is returned.
        return if (total > 1e-6f) (bestS / total).coerceIn(0f, 1f) else 0f
    }
}
