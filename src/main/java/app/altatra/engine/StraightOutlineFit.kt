/*
 * Fits straight sides to a dense stroke of points, as a closed polygon or an open polyline, with
 * every tolerance scaled by d. Corner candidates come from smoothed turning angles. Each span
 * between two candidates gets a weighted least-squares line, and a dynamic programme picks the
 * cheapest chain of lines for each side count. Neighbouring lines are intersected to give
 * vertices. The result must then pass checks on vertex drift, side length, two-way distance, area
 * or length, bounds, direction and turn signs before it can replace the cheapest solution found so
 * far.
 */
package app.altatra.engine

import kotlin.math.*

/** Straight-sided shape fitter: raw points -> polygon (closed) or polyline (open), or null. */
object StraightOutlineFit {
    fun closed(p: List<Pt>, d: Float): List<Pt>? = fit(p, d, true)
    fun open(p: List<Pt>, d: Float): List<Pt>? = fit(p, d, false)

    // c is a point on the fitted line, (x, y) is its unit direction, and cost is the sum of the
    // squared residuals divided by d.
    private data class Line(val c: Pt, val x: Double, val y: Double, val cost: Double)

    private fun fit(p: List<Pt>, d: Float, closed: Boolean): List<Pt>? {
        if (p.size < 24 || d <= 0f) return null
        // A closed stroke wraps the index both ways, so with 30 points index -2 reads p[28]; an
        // open stroke clamps the index to its ends.
        fun at(i: Int): Pt = if (closed) p[((i % p.size) + p.size) % p.size] else p[i.coerceIn(0, p.lastIndex)]
        // Five-point moving average centred on i, so single jittery points do not read as corners.
        fun turnSmooth(i: Int): Pt = Pt((-2..2).map { at(i + it).x }.average().toFloat(),
            (-2..2).map { at(i + it).y }.average().toFloat())
        // Angle between the smoothed vectors into and out of i, with ends step points away: 0 on a
        // straight run and π on a reversal. The clamp keeps rounding inside the domain of acos.
        fun turn(i: Int, step: Int): Double {
            val a = turnSmooth(i - step); val b = turnSmooth(i); val c = turnSmooth(i + step)
            val ux = (b.x - a.x).toDouble(); val uy = (b.y - a.y).toDouble()
            val vx = (c.x - b.x).toDouble(); val vy = (c.y - b.y).toDouble()
            return acos(((ux * vx + uy * vy) /
                    (hypot(ux, uy) * hypot(vx, vy))).coerceIn(-1.0, 1.0))
        }
        // Strongest turns are taken first; a candidate within reach of an
        // already accepted corner is skipped.
        val n = p.size
        // Minimum spacing between corners and the step of the wide turn test, for example 5 for
        // 100 points and 3 for 40.
        val reach = maxOf(3, n / 20)
        val score = DoubleArray(n) { turn(it, reach) }
        val corners = ArrayList<Int>()
        // Open strokes skip the first and last reach indices, where the turn test would read
        // clamped copies of the end point.
        val corderValues = if (closed) 0 until n else reach until n - reach
        // Ties in score go to the lower index, so corner choice does not depend on sort stability.
        for (c in corderValues.sortedWith(compareByDescending<Int> { score[it] }.thenBy { it })) {
            // The second test uses a step of 2, so the bend must also be sharp locally: at least
            // π/8 and at least 48% of the wide score.
            if (score[c] < 0.4487989505128276 || turn(c, 2) < maxOf(Math.PI / 8, score[c] * 0.48)) continue
            if (corners.none {
                    val delta = it - c
                    // Around a ring, indices 2 and 97 of 100 are 5 apart.
                    val separation = if (closed) min(abs(delta), n - abs(delta)) else abs(delta)
                    separation <= reach
                }) corners.add(c)
            if (corners.size == 24) break
        }
        corners.sort()
        if (corners.size < if (closed) 3 else 1) return null

        // Returns null when the span is too short, too few points remain after trimming, or the
        // fit error is too large.
        fun segment(start: Int, end: Int): Line? {
            val span = end - start; if (span < maxOf(5, n / 16)) return null
            // A span of 40 drops 6 points at each trimmed end, which keeps rounded corners out of
            // the line fit.
            val margin = max(1, (span * 0.17).toInt())
            // Open stroke ends stay pinned; every other segment end is trimmed
            // by the margin.
            val fixed: Pt? = when {
                !closed && start == 0 -> p.first()
                !closed && end == n - 1 -> p.last()
                else -> null
            }
            val first = if (!closed && start == 0) start else start + margin
            val last = if (!closed && end == n - 1) end else end - margin
            val raw = (first..last).map(::at)
            if (raw.size < 3) return null
            var w = DoubleArray(raw.size) { 1.0 }; var cx = 0.0; var cy = 0.0
            var ux = 0.0; var uy = 0.0
            // Three passes of reweighting. Each pass finds the weighted centre (or the pinned end)
            // and the principal axis. Each point then gets weight min(1, 0.006·d / perpendicular
            // distance). With d = 100, a point 3 units off the line weighs 0.2.
            repeat(3) {
                val ws = w.sum()
                cx = fixed?.x?.toDouble() ?: raw.indices.sumOf { raw[it].x * w[it] } / ws
                cy = fixed?.y?.toDouble() ?: raw.indices.sumOf { raw[it].y * w[it] } / ws
                val sxx = raw.indices.sumOf { (raw[it].x - cx).pow(2) * w[it] }
                val syy = raw.indices.sumOf { (raw[it].y - cy).pow(2) * w[it] }
                val sxy = raw.indices.sumOf { (raw[it].x - cx) * (raw[it].y - cy) * w[it] }
                // Principal-axis angle taken from the weighted second moments.
                val angle = 0.5 * atan2(2 * sxy, sxx - syy)
                ux = cos(angle); uy = sin(angle)
                val float = 0.006 * d
                w = DoubleArray(raw.size) { min(1.0, float / max(abs((raw[it].x - cx) * uy - (raw[it].y - cy) * ux), 1e-9)) }
            }
            val errors = raw.map { abs((it.x - cx) * uy - (it.y - cy) * ux) / d }
            // Residuals are divided by d. The line is rejected if the largest exceeds 0.028 or the
            // mean exceeds 0.012.
            return if (!(errors.max() > 0.028) && !(errors.average() > 0.012)) Line(Pt(cx.toFloat(), cy.toFloat()), ux, uy, errors.sumOf { it * it }) else null
        }
        fun Line.hit(b: Line): Pt? {
            // det is the cross product of two unit directions, which is the sine of the angle
            // between them. Lines closer to parallel than the threshold give no vertex.
            val det = x * b.y - y * b.x
            if (abs(det) < sin(0.3490658503988659)) return null
            val dx = (b.c.x - c.x).toDouble(); val dy = (b.c.y - c.y).toDouble()
            val t = (dx * b.y - dy * b.x) / det
            return Pt((c.x + t * x).toFloat(), (c.y + t * y).toFloat())
        }
        var solution: List<Pt>? = null
        var solutionCost = Double.POSITIVE_INFINITY
        // Each corner is tried as the ring start (closed) or the stroke start is
        // used (open); the cheapest accepted polygon wins.
        for (seed in if (closed) corners.indices else 0..0) {
            // For a closed stroke, corners are rotated to begin at the seed, and indices before
            // the seed are raised by n so they keep increasing. With n = 100, corners [10, 40, 70]
            // and seed 1, the anchors are [40, 70, 110, 140]. at() wraps the raised indices back.
            val anchors = if (closed) (0 until corners.size).map { i -> corners[(i + seed) % corners.size].let { it + if (it < corners[seed]) n else 0 } } + (corners[seed] + n) else listOf(0) + corners + (n - 1)
            val m = anchors.size
            val lines = Array(m) { arrayOfNulls<Line>(m) }
            for (a in 0 until m - 1) for (b in a + 1 until m) lines[a][b] = segment(anchors[a], anchors[b])
            val minSides = if (closed) 3 else 2
            // best[k][j] is the cheapest way to reach anchor j from anchor 0 with exactly k lines;
            // previous records the anchor it came from.
            val best = Array(13) { DoubleArray(m) { Double.POSITIVE_INFINITY } }
            val previous = Array(13) { IntArray(m) { -1 } }
            best[0][0] = 0.0
            // Flat cost per side, so that when fits are close, fewer sides win.
            val corner = 0.00065
            for (parents in 1 until best.size) for (child in 1 until m) for (parent in 0 until child) {
                val line = lines[parent][child] ?: continue
                val candidate = best[parents - 1][parent] + line.cost + corner
                if (candidate < best[parents][child]) { best[parents][child] = candidate; previous[parents][child] = parent }
            }
            l@ for (sides in minSides..minOf(12, m - 1)) {
                // Skipped unless it can beat the best from earlier side counts and earlier seeds,
                // so a later candidate replaces an earlier one only when it is strictly cheaper.
                if (best[sides][m - 1] >= solutionCost) continue
                // The dynamic programme yields the cheapest chain per side count;
                // it still has to pass the checks below.
                val chain = ArrayList<Line>(); val vertexIndices = ArrayList<Int>(); var node = m - 1; var side = sides
                // Walks back through previous; vertexIndices keeps the start anchor of each line.
                while (side > 0) {
                    val parent = previous[side][node]
                    if (parent < 0) break
                    chain.add(lines[parent][node]!!)
                    vertexIndices.add(anchors[parent])
                    node = parent; side--
                }
                if (chain.size != sides) continue
                chain.reverse(); vertexIndices.reverse()
                // In a closed ring, vertex i meets line i-1 and line i, so it lies near
                // vertexIndices[i]. An open result keeps the raw end points and has sides + 1
                // vertices.
                val hits = if (closed) chain.indices.map { chain[(it + sides - 1) % sides].hit(chain[it]) }
                else listOf(p.first()) + (1 until sides).map { chain[it - 1].hit(chain[it]) } + listOf(p.last())
                if (hits.any { it == null }) continue
                val poly: List<Pt> = hits.filterNotNull()

                // Each fitted vertex must stay near the stroke point it came from.
                if ((if (closed) poly.indices else 1 until poly.lastIndex)
                        .any { Geometry.distance(poly[it], at(vertexIndices[it])) > d * 0.1f }) continue
                val sides0 = if (closed) p.indices.map { p[it] to p[(it+1)%n] } else p.zipWithNext()
                val sides1 = if (closed) poly.indices.map { poly[it] to poly[(it+1)%poly.size] } else poly.zipWithNext()
                // Very short sides are rejected.
                val lengths = sides1.map { Geometry.distance(it.first, it.second) }
                if (lengths.min() < d * 0.08f) continue
                // Distance from pt to the segment a-b.
                fun dist(pt: Pt, a: Pt, b: Pt): Double {
                    val dx = (b.x - a.x).toDouble(); val dy = (b.y - a.y).toDouble()
                    val l2 = dx * dx + dy * dy
                    var tt = 0.0
                    // The projection is clamped to the segment; a zero-length segment measures to
                    // a.
                    if (l2 > 0.0) tt = (((pt.x - a.x) * dx + (pt.y - a.y) * dy) / l2).coerceIn(0.0, 1.0)
                    return hypot(pt.x - a.x - dx * tt, pt.y - a.y - tt * dy)
                }
                fun nearest(pt: Pt, edges: List<Pair<Pt, Pt>>) = edges.minOf { (a, b) -> dist(pt, a, b) }
                val pointError = p.map { nearest(it, sides1) }
                // Thirteen samples per side are checked against the stroke, so the shape cannot
                // bulge where there are no points.
                val densePolygon = sides1.flatMap { (a,b) -> (0..12).map { i ->
                    val t=i/12f; Pt(a.x+(b.x-a.x)*t, a.y+(b.y-a.y)*t)
                } }
                val polygonError = densePolygon.map { nearest(it, sides0) }
                if (pointError.max() > d * 0.055 || polygonError.max() > d * 0.055 ||
                    pointError.average() > d * 0.018) continue
                if (closed) {
                    // Area and centroid must match the stroke.
                    val sA=area(poly); val tA=maxOf(area(p),1.0)
                    // The area gap is taken relative to max(area, 1), which avoids dividing by
                    // zero.
                    if (Math.abs(sA-area(p))/tA > 0.10 ||
                        Geometry.distance(poly.centroid(), p.centroid()) > d*0.03f) continue
                } else {
                    // An open polyline's total length must stay within 10% of the stroke's length.
                    val shared=sides0.sumOf{(a,b)->Geometry.distance(a, b).toDouble()}
                    if (abs(lengths.sum()-shared)/shared>0.10) continue
                    // Stroke points must not run backwards along their side.
                    for (i in sides1.indices) {
                        val a=sides1[i].first;val b=sides1[i].second
                        val e=if(i+1<vertexIndices.size) vertexIndices[i+1] else n-1
                        // Points from a side's start anchor to the next anchor (or the stroke end)
                        // are projected onto that side. A step back of more than 0.02·d rejects
                        // the candidate.
                        val v=(vertexIndices[i]..e).map(::at).map{((it.x-a.x)*(b.x-a.x)+(it.y-a.y)*(b.y-a.y))/Math.hypot((b.x-a.x).toDouble(),(b.y-a.y).toDouble()).toFloat()}
                        if(v.zipWithNext().any{it.second<it.first-0.02f*d}) continue@l
                    }
                }
                // Non-adjacent sides of an open polyline must not cross.
                if (!closed && sides1.indices.any { left -> (left + 2 until sides1.size).any { right ->
                        val (a,b)=sides1[left]; val (c,e)=sides1[right]
                        // The endpoints of each segment lie strictly on opposite sides of the
                        // other segment; touching or collinear cases do not count.
                        a.cross(b,c)*a.cross(b,e)<0 && c.cross(e,a)*c.cross(e,b)<0
                    } }) continue
                val bp = p.bounds(); val bc = poly.bounds()
                // Min x, max x, min y and max y must each be within 0.045·d.
                if (bp.indices.any { kotlin.math.abs(bp[it]-bc[it]) > d*0.045f }) continue
                if (closed) {
                    // Cross product of consecutive edges, giving the turn sign at each vertex.
                    val convexity = poly.indices.map { i -> (poly[(i+1)%sides].x-poly[i].x)*(poly[(i+2)%sides].y-poly[(i+1)%sides].y)-(poly[(i+1)%sides].y-poly[i].y)*(poly[(i+2)%sides].x-poly[(i+1)%sides].x) }
                    // Shoelace sums: twice the signed area, whose sign gives the winding.
                    var areaRaw=0.0;for(i in p.indices)areaRaw+=p[i].x*p[(i+1)%n].y-p[i].y*p[(i+1)%n].x
                    var areaPoly=0.0;for(i in poly.indices)areaPoly+=poly[i].x*poly[(i+1)%sides].y-poly[i].y*poly[(i+1)%sides].x
                    // Orientation must agree with the stroke. All turns must share
                    // one sign, except ten sides whose turns strictly alternate.
                    if(areaRaw*areaPoly<=0.0) continue
                    if (!(convexity.all { it > 0f } || convexity.all { it < 0f } ||
                            (sides == 10 && convexity.indices.all { convexity[it] * convexity[(it + 1) % sides] < 0f }))) continue
                }
                solution=poly;solutionCost=best[sides][m-1]
            }
        }
        if (!closed) return solution
        // Rotate the ring so it starts at the vertex nearest the stroke's first point.
        val ring=solution ?: return null
        // Rotation example: [A, B, C, D] with start 2 becomes [C, D, A, B].
        val start=ring.indices.minBy{Geometry.distance(ring[it], p.first())}
        return ring.drop(start)+ring.take(start)
    }

    // Absolute shoelace area.
    private fun area(v: List<Pt>) = abs(v.indices.sumOf {
        val b=v[(it+1)%v.size]; (v[it].x*b.y-v[it].y*b.x).toDouble()})/2
    // Standard polygon centroid from the shoelace terms, using signed area.
    private fun List<Pt>.centroid(): Pt {
        val a=indices.sumOf{val q=this[(it+1)%size];(this[it].x*q.y-q.x*this[it].y).toDouble()}
        val x=indices.sumOf{val q=this[(it+1)%size];(this[it].x+q.x)*(this[it].x*q.y-q.x*this[it].y).toDouble()}/(3*a)
        val y=indices.sumOf{val q=this[(it+1)%size];(this[it].y+q.y)*(this[it].x*q.y-q.x*this[it].y).toDouble()}/(3*a)
        return Pt(x.toFloat(),y.toFloat())
    }
    // The sign says which side of the line from this point to q the point r lies on; it is zero
    // when the three are collinear.
    private fun Pt.cross(q: Pt, r: Pt) = (q.x-x)*(r.y-y)-(q.y-y)*(r.x-x)
    private fun List<Pt>.bounds() = listOf(minOf{it.x},maxOf{it.x},minOf{it.y},maxOf{it.y})
}
