/*
 * Builds and tests 2D point lists for drawing tools: shape turns two drag corners into a densely
 * sampled polyline using the private line interpolator, snapAngle and snapSquare adjust a drag
 * endpoint, and the lasso tests decide selection. majorityInside first calls validLasso to reject
 * degenerate lassos, then uses contains, which adds a boundary tolerance before the even-odd ray
 * test in inside. The object holds no state, so each result depends only on its arguments.
 */
package app.altatra.engine

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Pure geometry & snap helpers for shape tools and selection.
 */
object Geometry {

    /**
     * Even-odd ray test: counts how many edges cross a horizontal ray running right from (x, y),
     * and an odd count means inside. j starts at the last index, so the closing edge from the last
     * point to the first is included. Points exactly on an edge may land either way, which is why
     * contains checks the boundary first.
     */
    fun inside(polygon: List<Pt>, x: Float, y: Float): Boolean {
        var c = false
        var j = polygon.size - 1
        for (i in polygon.indices) {
            val a = polygon[i]
            val b = polygon[j]
            // Only edges that straddle y pass this check, so b.y never equals a.y here and the
            // division on the next line cannot be by zero.
            if ((a.y > y) != (b.y > y)) {
                val xi = (b.x - a.x) * (y - a.y) / (b.y - a.y) + a.x
                if (x < xi) c = !c
            }
            j = i
        }
        return c
    }

    /** True for the closed lasso boundary itself or any interior point. */
    fun contains(polygon: List<Pt>, p: Pt): Boolean {
        // validPoint rejects NaN and infinite coordinates, so such points never reach the distance
        // math.
        if (polygon.size < 3 || !validPoint(p)) return false
        var previous = polygon.last()
        polygon.forEach { current ->
            val edgeX = current.x - previous.x
            val edgeY = current.y - previous.y
            val length2 = edgeX * edgeX + edgeY * edgeY
            // Projects p onto the edge and clamps the result to the segment. A zero-length edge (a
            // repeated point) is measured from its single vertex.
            val fraction = if (length2 == 0f) 0f else
                (((p.x - previous.x) * edgeX + (p.y - previous.y) * edgeY) / length2).coerceIn(0f, 1f)
            val dx = p.x - previous.x - fraction * edgeX
            val dy = p.y - previous.y - fraction * edgeY
            // Points within 1e-4 of any edge count as contained, even where the ray test would say
            // outside.
            if (Math.hypot(dx.toDouble(), dy.toDouble()).toFloat() <= 1e-4f) return true
            previous = current
        }
        return inside(polygon, p.x, p.y)
    }

    fun validLasso(polygon: List<Pt>, minSpan: Float = 1e-3f): Boolean {
        if (polygon.size < 3 || polygon.any { !validPoint(it) }) return false
        // The lasso must reach at least minSpan from its first point, and some point must lie at
        // least minSpan off the line to the farthest point. The cross product divided by span is
        // that perpendicular distance, so collinear or tiny lassos are rejected.
        val start = polygon.first(); val far = polygon.maxBy { distance(start, it) }; val span = distance(start, far)
        return span >= minSpan && polygon.any {
            kotlin.math.abs((far.x - start.x) * (it.y - start.y) - (far.y - start.y) * (it.x - start.x)) / span >= minSpan
        }
    }

    /**
     * True when at least half of the stroke's length (within a small tolerance) lies inside a
     * valid lasso. A stroke of zero length counts only when its first point is contained.
     */
    fun majorityInside(polygon: List<Pt>, points: List<Pt>): Boolean {
        if (!validLasso(polygon) || points.isEmpty() || points.any { !validPoint(it) }) return false
        val polygonLeft = polygon.minOf { it.x }; val polygonRight = polygon.maxOf { it.x }
        val polygonTop = polygon.minOf { it.y }; val polygonBottom = polygon.maxOf { it.y }
        // Cheap rejection: a stroke whose bounding box misses the lasso's bounding box cannot be
        // inside, and this also covers a single outside point.
        if (points.maxOf { it.x } < polygonLeft || points.minOf { it.x } > polygonRight ||
            points.maxOf { it.y } < polygonTop || points.minOf { it.y } > polygonBottom) return false
        var totalLength = 0.0; var insideLength = 0.0; var start = points[0]
        points.drop(1).forEach { end ->
            val dx = (end.x - start.x).toDouble(); val dy = (end.y - start.y).toDouble()
            // Zero-length steps add no length but still move start forward.
            val length = Math.hypot(dx, dy); if (length < 1e-9) { start = end; return@forEach }
            totalLength += length
            val cuts = mutableListOf(0.0, 1.0)
            polygon.forEachIndexed { index, a ->
                val b = polygon[(index + 1) % polygon.size]; val ex = b.x - a.x; val ey = b.y - a.y
                // Edges parallel to the step, including the zero-length closing edge of an already
                // closed lasso, give no crossing and are skipped.
                val den = dx * ey - dy * ex; if (kotlin.math.abs(den) <= 1e-12) return@forEachIndexed
                val startA = (a.x - start.x).toDouble(); val startB = (a.y - start.y).toDouble()
                // t is the crossing position along the stroke step and u along the lasso edge.
                // Only crossings strictly inside the step become cuts.
                val t = (startA * ey - startB * ex) / den; val u = (startA * dy - startB * dx) / den
                if (t > 0.0 && t < 1.0 && u >= 0.0 && u <= 1.0) cuts += t
            }
            cuts.sort()
            for (index in 1 until cuts.size) {
                // The inside/outside state cannot change between two adjacent cuts, so testing one
                // midpoint decides the whole sub-interval. Repeated cuts give zero-width intervals
                // that add nothing.
                val fraction = 0.5 * (cuts[index - 1] + cuts[index])
                val point = Pt((start.x + fraction * dx).toFloat(), (start.y + fraction * dy).toFloat())
                if (contains(polygon, point)) insideLength += length * (cuts[index] - cuts[index - 1])
            }
            start = end
        }
        if (totalLength < 1e-9) return contains(polygon, points.first())
        // The 1e-7 slack lets an exact half pass despite rounding. For example, with length 10 and
        // 5 inside, 5 + 1e-6 >= 5.
        return insideLength + totalLength * 1e-7 >= totalLength * 0.5
    }

    private fun validPoint(p: Pt) =
        kotlin.math.abs(p.x) <= Float.MAX_VALUE && kotlin.math.abs(p.y) <= Float.MAX_VALUE

    /** Snap an angle to the nearest [stepDeg] (default 15°). Returns the snapped endpoint. */
    fun snapAngle(from: Pt, to: Pt, stepDeg: Float = 15f): Pt {
        // Keeps the drag length r and rounds only the direction. From (0,0) to (10,1) the angle is
        // about 5.7°, which rounds to 0°, giving about (10.05, 0).
        val r = Math.hypot((to.x - from.x).toDouble(), (to.y - from.y).toDouble()).toFloat()
        val step = Math.toRadians(stepDeg.toDouble())
        val a = Math.atan2((to.y - from.y).toDouble(), (to.x - from.x).toDouble())
        val snapped = (a / step).roundToInt() * step
        return Pt(from.x + r * kotlin.math.cos(snapped).toFloat(), from.y + r * kotlin.math.sin(snapped).toFloat())
    }

    /**
     * Snap the endpoint to a square when the drag is already close to one (the shorter side is
     * within [tolerance] of the longer); otherwise return [to] unchanged.
     */
    fun snapSquare(from: Pt, to: Pt, tolerance: Float = 0.12f): Pt {
        val dx = to.x - from.x; val dy = to.y - from.y
        val side = max(abs(dx), abs(dy))
        if (side == 0f) return to
        if (min(abs(dx), abs(dy)) / side < 1 - tolerance) return to
        return Pt(from.x + sign(dx) * side, from.y + side * sign(dy))
    }

    /**
     * Build a shape polygon from two drag corners. ELLIPSE / HEART are approximated with a
     * dense polyline.
     */
    fun shape(kind: ShapeKind, a: Pt, b: Pt, segments: Int = 72): List<Pt> {
        // The box is normalised, so any drag direction gives the same shape. Line is the
        // exception: it uses a and b directly.
        val l = min(a.x, b.x); val r = max(a.x, b.x)
        val t = min(a.y, b.y); val btm = max(a.y, b.y)
        val cx = (l + r) / 2f; val cy = (t + btm) / 2f
        val rx = (r - l) / 2f; val ry = (btm - t) / 2f
        return when (kind) {
            ShapeKind.Line -> line(a, b, 24)
            // Each side gets 12 steps, and dropLast removes the corner shared with the next side.
            // Adding the start again closes the outline at 49 points.
            ShapeKind.Rect -> listOf(Pt(l, t), Pt(r, t), Pt(r, btm), Pt(l, btm), Pt(l, t))
                .zipWithNext { p0, p1 -> line(p0, p1, 12).dropLast(1) }.flatten() + Pt(l, t)
            // i = 0 and i = segments both give the point at y = t, so the outline is closed with
            // segments+1 points.
            ShapeKind.Ellipse -> (0..segments).map { i ->
                val th = 2.0 * PI * i / segments - PI / 2
                Pt(cx + rx * cos(th).toFloat(), cy + ry * sin(th).toFloat())
            }
            // Eleven vertices 36° apart alternate between full and 0.42 radius. The eleventh
            // repeats the first. With 8 steps per edge this gives 81 points.
            ShapeKind.Star -> (0..10).map { i ->
                val outer = i % 2 == 0
                val f = if (outer) 1f else 0.42f
                val th = PI * i / 5 - PI / 2
                Pt(cx + f * rx * cos(th).toFloat(), cy + f * ry * sin(th).toFloat())
            }.let { points ->
                points.zipWithNext { p0, p1 -> line(p0, p1, 8).dropLast(1) }.flatten() + points.last()
            }
            ShapeKind.Heart -> (0..segments).map { i ->
                val th = 2.0 * PI * i / segments
                val s = kotlin.math.sin(th)
                // 16·sin³ divided by 17 keeps x within about ±0.94 of rx.
                val x = 16 * (s * s * s) / 17.0
                val y = -(13 * cos(th) - 5 * cos(2 * th) - 2 * cos(3 * th) - cos(4 * th))
                // y runs from -12 to 17, so -2.5 then /16.5 maps it to roughly ±0.88 of ry,
                // centred on cy.
                Pt(cx + x.toFloat() * rx, cy + ((y - 2.5) / 16.5).toFloat() * ry)
            }
        }
    }

    /**
     * Returns n+1 evenly spaced points, including both ends.
     */
    private fun line(p0: Pt, p1: Pt, n: Int) = (0..n).map { i ->
        val u = i.toFloat() / n
        Pt(p0.x + (p1.x - p0.x) * u, p0.y + (p1.y - p0.y) * u)
    }

    fun distance(a: Pt, b: Pt) = kotlin.math.sqrt((a.x - b.x) * (a.x - b.x) + (a.y - b.y) * (a.y - b.y))

    /**
     * Zero counts as positive. snapSquare reaches this only when side is non-zero.
     */
    private fun sign(v: Float): Float = if (v < 0f) -1f else 1f
}
