/*
 * Classifies a freehand stroke as a line, rectangle, square, polygon, star, circle, ellipse, arc,
 * polyline or single-bump curve, and builds a clean outline for it, or returns null when nothing
 * fits. fit cleans the stroke and resamples it to 97 points evenly spaced by path length. It then
 * runs tests in a fixed order: a near-perfect line, straight-sided closed shapes, closed ellipses,
 * a circular arc through both end points, an open polyline, a bump curve, and a looser line. The
 * first test that passes returns, so earlier tests shadow later ones. sweep, segmentDistance and
 * resample are pure helpers shared by several tests.
 */
package app.altatra.engine

import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

object ShapeFit {
    /**
     * Thresholds mix absolute units with fractions of the bounding-box diagonal, so recognition
     * depends on the stroke's scale as well as its form.
     */
    fun fit(points: List<Pt>): Fit? {
        if (points.size < 3 || points.any { !it.x.isFinite() || !it.y.isFinite() }) return null
        // Drops any point within 0.01 of the last kept point, so every segment passed to resample
        // has a positive length.
        val input = points.fold(mutableListOf<Pt>()) { acc, p ->
            if (acc.isEmpty() || Geometry.distance(acc.last(), p) > 0.01f) acc += p; acc
        }
        if (input.size < 3) return null
        // Polyline length of the cleaned stroke, later compared with the end-to-end distance and
        // with the arc length.
        val length = input.zipWithNext { a, b -> Geometry.distance(a, b) }.sum()
        val minX = input.minOf { it.x }; val maxX = input.maxOf { it.x }
        val minY = input.minOf { it.y }; val maxY = input.maxOf { it.y }
        val diag = Math.hypot((maxX - minX).toDouble(), (maxY - minY).toDouble()).toFloat()
        // Every recognized shape reports the bounding box of the cleaned input stroke.
        fun result(kind: ShapeKind, outline: List<Pt>, name: String = kind.name) =
            Fit(kind, Pt(minX, minY), Pt(maxX, maxY), outline, name)
        // Rejects tiny strokes and scribbles: a stroke with a diagonal of 10 may be at most 90
        // units long.
        if (length < 6f || diag < 4f || length > 9f * diag) return null
        // 97 samples evenly spaced by path length, so later counts and averages do not depend on
        // how densely the input was captured.
        val p = resample(input, 96)
        val direct = Geometry.distance(p.first(), p.last())
        // Largest distance of any sample from the segment joining the first and last samples.
        val lineMiss = p.maxOf { segmentDistance(it, p.first(), p.last()) }
        val looksLikeLine = direct > 0.85f * length && lineMiss < 0.06f * direct
        // A line wins here only with chord deviation under 1%; looser lines reach lineFit only
        // after every other test has failed.
        if (looksLikeLine && lineMiss < direct * 0.01f) return lineFit(p.first(), p.last())
        // End points closer than 0.6% of the diagonal count as closed, e.g. within 0.6 units for a
        // diagonal of 100.
        val looksLikeClosedShape = direct < 0.006f * diag
        if (looksLikeClosedShape) {
            // The last sample is dropped because it nearly repeats the first one.
            val closedPolygon = StraightOutlineFit.closed(p.dropLast(1), diag).orEmpty()
            if (closedPolygon.size in 3..12) {
                val polygon = closedPolygon + closedPolygon.first()
                // Mean distance from each sample to its nearest polygon edge, including the
                // closing edge.
                val polygonError = p.map { pp -> polygon.zipWithNext().minOf { (a,b) -> segmentDistance(pp,a,b) } }.average()
                val sides = closedPolygon.indices.map { i -> Geometry.distance(closedPolygon[i], closedPolygon[(i+1)%closedPolygon.size]) }
                // Cross product of the edges meeting at vertex b; its sign tells whether the
                // outline turns left or right there.
                val turns = closedPolygon.indices.map { i ->
                    val a = closedPolygon[i]; val b = closedPolygon[(i+1)%closedPolygon.size]; val c = closedPolygon[(i+2)%closedPolygon.size]
                    (b.x-a.x)*(c.y-b.y)-(b.y-a.y)*(c.x-b.x)
                }
                val convex = turns.all { it > 0f } || turns.all { it < 0f }
                // Both limits scale with the diagonal: with diag 100, the mean error must stay
                // under 1.8 and every side must exceed 7.
                val hasStraightSides = polygonError < 0.018f * diag && sides.min() > 0.07f * diag
                if (hasStraightSides) {
                    // Opposite sides of a rectangle are parallel.
                    val rectangleSides = closedPolygon.size == 4 && (0..1).all { i ->
                        val a = closedPolygon[i]; val b = closedPolygon[(i+1)%4]; val c = closedPolygon[(i+2)%4]; val d = closedPolygon[(i+3)%4]
                        // Compares side 0 with side 2 and side 1 with side 3; |cos| above 0.996
                        // means they are within about 5 degrees of parallel.
                        abs((b.x-a.x)*(d.x-c.x)+(b.y-a.y)*(d.y-c.y))/(Geometry.distance(a,b)*Geometry.distance(c,d)) > 0.996f
                    }
                    // Adjacent sides of a rectangle are nearly perpendicular.
                    val rectangleAngles = closedPolygon.size == 4 && convex && rectangleSides && closedPolygon.indices.all { i ->
                        val a = closedPolygon[(i+3)%4]; val b = closedPolygon[i]; val c = closedPolygon[(i+1)%4]
                        // |cos| below 0.25 allows corner angles of about 75 to 105 degrees.
                        abs((a.x-b.x)*(c.x-b.x)+(a.y-b.y)*(c.y-b.y))/(Geometry.distance(a,b)*Geometry.distance(b,c)) < 0.25f
                    }
                    // A ten-vertex outline whose turn direction flips at every vertex is read as a
                    // five-pointed star.
                    val starAlternation = closedPolygon.size == 10 && turns.indices.all { turns[it] * turns[(it+1)%turns.size] < 0f }
                    val rectangle = rectangleAngles
                    // A side ratio under 1.12 snaps a rectangle to a square, e.g. sides 50 and 55
                    // give 1.1.
                    val square = rectangle && sides.max() / sides.min() < 1.12f
                    // Non-convex outlines other than stars fall through to the ellipse and arc
                    // tests.
                    if (convex || starAlternation) {
                        // Average of the vertices, not the area centroid.
                        val cx = closedPolygon.map { it.x.toDouble() }.average().toFloat()
                        val cy = closedPolygon.map { it.y.toDouble() }.average().toFloat()
                        val resultPoints = if (rectangle) {
                            val edgeAngles = closedPolygon.indices.map { i -> Math.atan2((closedPolygon[(i+1)%4].y - closedPolygon[i].y).toDouble(), (closedPolygon[(i+1)%4].x - closedPolygon[i].x).toDouble()) }
                            // Averaging the quadrupled edge angles gives the orientation modulo 90 degrees.
                            val angle4 = Math.atan2(edgeAngles.sumOf { Math.sin(4 * it) }, edgeAngles.sumOf { Math.cos(4 * it) }) / 4.0
                            val c = Math.cos(angle4); val s = Math.sin(angle4)
                            // Rotates the vertices into the rectangle's own frame, so w and h are
                            // its extents along its sides.
                            val local = closedPolygon.map { Pair((it.x-cx)*c+(it.y-cy)*s, -(it.x-cx)*s+(it.y-cy)*c) }
                            val w = local.maxOf { it.first } - local.minOf { it.first }
                            val h = local.maxOf { it.second } - local.minOf { it.second }
                            // A square uses half the mean of w and h as its half-side, e.g. w 50
                            // and h 54 give 26.
                            val side = if (square) (w+h)/4.0 else w/2.0
                            val halfH = if (square) side else h/2.0
                            // Five corners, the last repeating the first to close the outline.
                            listOf(Pair(-side,-halfH),Pair(side,-halfH),Pair(side,halfH),Pair(-side,halfH),Pair(-side,-halfH)).map { (u,v) -> Pt((cx+u*c-v*s).toFloat(), (cy+u*s+v*c).toFloat()) }
                        } else if (starAlternation) {
                            val radii = closedPolygon.map { Geometry.distance(it, Pt(cx,cy)) }
                            // Decides whether the even-indexed vertices are the outer tips by
                            // comparing their mean radius with that of the odd ones.
                            val evenIsOuter = radii.filterIndexed { i,_ -> i%2==0 }.average() > radii.filterIndexed { i,_ -> i%2==1 }.average()
                            val outer = radii.indices.filter { (it%2==0) == evenIsOuter }.map { radii[it] }.average()
                            val inner = radii.indices.filter { (it%2==0) != evenIsOuter }.map { radii[it] }.average()
                            // The rebuilt star starts at the first outer tip.
                            val start = Math.atan2((closedPolygon[if (evenIsOuter) 0 else 1].y - cy).toDouble(), (closedPolygon[if (evenIsOuter) 0 else 1].x - cx).toDouble())
                            // Shoelace sum whose sign gives the winding, so the rebuilt star runs
                            // the same way as the drawing.
                            val orientation = closedPolygon.indices.sumOf { i -> (closedPolygon[i].x*closedPolygon[(i+1)%closedPolygon.size].y - closedPolygon[i].y*closedPolygon[(i+1)%closedPolygon.size].x).toDouble() }
                            (0..10).map { i -> val a = start + (if (orientation > 0) Math.PI*i/5 else -Math.PI*i/5); val r = if (i%2==0) outer else inner; Pt((cx+Math.cos(a)*r).toFloat(), (cy+Math.sin(a)*r).toFloat()) }
                        } else closedPolygon + closedPolygon.first()
                        // Every non-star outline here gets kind Rect, and its name separates
                        // squares, rectangles and other polygons.
                        return result(if (starAlternation) ShapeKind.Star else ShapeKind.Rect, resultPoints, if (starAlternation) "Star" else if (square) "Square" else if (rectangle) "Rectangle" else "Polygon")
                    }
                }
            }
        }

        // Largest end gap allowed for an ellipse: min(8, max(2, 2.5)) = 2.5 for diag 100, and 2
        // for diag 40.
        val straightLimit = minOf(0.08f * diag, maxOf(2.0f, 0.025f * diag))
        // When the stroke is not already closed, the straight-outline fit runs again, and this
        // branch proceeds only if it finds no polygon.
        if (diag >= 6f && direct <= straightLimit && (looksLikeClosedShape || StraightOutlineFit.closed(p.dropLast(1), diag) == null)) {
            // Means, variances and covariance of the samples feed the principal-axis angle.
            val meanX = p.map { it.x.toDouble() }.average()
            val meanY = p.map { it.y.toDouble() }.average()
            val xx = p.sumOf { (it.x-meanX).pow(2.0) }
            val yy = p.sumOf { (it.y-meanY).pow(2.0) }
            val xy = p.sumOf { (it.x-meanX)*(it.y-meanY).toDouble() }
            // Principal axis of the point cloud.
            val angle = 0.5 * Math.atan2(2.0*xy, xx - yy)
            val cos = Math.cos(angle); val sin = Math.sin(angle)
            val local = p.map { Pair((it.x-meanX)*cos + (it.y-meanY)*sin, -(it.x-meanX)*sin + (it.y-meanY)*cos) }
            val minU = local.minOf { it.first }; val maxU = local.maxOf { it.first }
            val minV = local.minOf { it.second }; val maxV = local.maxOf { it.second }
            // Half extents along the principal axes; cu and cv center this box, which need not
            // coincide with the mean.
            var a = (maxU-minU)/2.0; var b = (maxV-minV)/2.0
            val cu = (maxU+minU)/2.0; val cv = (maxV+minV)/2.0
            // Rejects thin shapes whose shorter half-axis is under 6% of the diagonal.
            if (minOf(a,b) > diag * 0.06) {
                // Mean deviation of the normalized radius from 1, which is 0 on a perfect ellipse.
                val radial = local.map { (u,v) -> abs(Math.hypot((u-cu)/a, (v-cv)/b) - 1.0) }.average()
                // Angles of a five-point moving average, to smooth out jitter.
                val sweepPoints = local.indices.map { i -> val q = (-2..2).map { local[(i+it+local.size)%local.size] }; Math.atan2((q.map { it.second }.average()-cv)/b, (q.map { it.first }.average()-cu)/a) }
                // Raw angle of each sample; only the first is used, as the start angle of the
                // rebuilt ellipse.
                val indexAngles = local.map { (u,v) -> Math.atan2((v-cv)/b, (u-cu)/a) }
                // Turning is measured on the smoothed angles, so small wobbles do not lower the
                // consistency ratio.
                val smooth = sweep(sweepPoints)
                // Needs a small radial error, about one full revolution of turning (over 5.1 rad
                // if closed, else over 6.0, and under 6.9, while 2π is about 6.28), and at least
                // 90% of the turning in one direction.
                if (radial < minOf(0.20, 0.20/minOf(a,b)+0.13) && abs(smooth.first) > (if (looksLikeClosedShape) 5.1 else 6.0) && abs(smooth.first) < 6.9 && smooth.second > 0.90) {
                    val ratio = maxOf(a,b)/minOf(a,b)
                    // Axes within 10% of each other are averaged into a circle.
                    if (ratio < 1.10) { a = (a+b)/2.0; b = a }
                    // About one point per 4 units of circumference: a radius of 100 gives
                    // ceil(157.08) = 158, inside the 120..1024 clamp.
                    val count = ceil(2*Math.PI*maxOf(a,b)/4.0).toInt().coerceIn(120,1024)
                    val direction = if (smooth.first < 0) -1 else 1
                    // count+1 points ending one full turn after the start, so the outline closes
                    // on itself.
                    val ellipse = (0..count).map { i ->
                        val t = indexAngles.first() + direction*2*Math.PI*i/count
                        val u = cu + Math.cos(t)*a; val v = cv + Math.sin(t)*b
                        Pt((meanX + u*cos - v*sin).toFloat(), (meanY + u*sin + v*cos).toFloat())
                    }
                    return result(ShapeKind.Ellipse, ellipse, if (ratio < 1.10) "Circle" else "Ellipse")
                }
            }
        }
        // Coordinates relative to the chord midpoint, so the circle's center is a multiple of the
        // chord normal.
        val startX = (p.first().x + p.last().x)/2.0; val startY = (p.first().y + p.last().y)/2.0
        val rows = p.map { Pair((it.x-startX).toDouble(), (it.y-startY).toDouble()) }
        // Without a usable chord no normal exists, so closed strokes that reach this point are
        // rejected.
        if (direct < 0.0001f) return null
        // Circle through both end points: its center lies on the chord's perpendicular bisector.
        val nx = -(p.last().y-p.first().y).toDouble()/direct; val ny = (p.last().x-p.first().x).toDouble()/direct
        // n is each sample's offset along the chord normal; den is near zero only when all samples
        // lie on the chord's line.
        val n = rows.map { it.first*nx + it.second*ny }; val den = 2.0*n.sumOf { it * it }
        // Samples on the chord's line cannot define an arc, so only line or polyline results
        // remain.
        if (den < 1e-8) {
            if (looksLikeLine) return lineFit(p.first(), p.last())
            val fallback = StraightOutlineFit.open(p, diag); if (fallback != null) return result(ShapeKind.Line, fallback, "Polyline"); return null
        }
        // With the center at t·normal, the circle through both ends has squared radius
        // t²+(direct/2)²; minimizing the squared residuals of |r|² − 2t·n − direct²/4 gives t =
        // num/den.
        val num = rows.indices.sumOf { i -> n[i] * (rows[i].first*rows[i].first + rows[i].second*rows[i].second - direct*direct/4.0) }
        val t0 = num / den; val cx = t0*nx; val cy = t0*ny
        fun centerDistance(x: Double, y: Double) = Math.hypot(x-startX-cx, y-startY-cy)
        val residuals = p.map { centerDistance(it.x.toDouble(), it.y.toDouble()) }
        // The mean sample distance is used instead of the constrained radius, so the rebuilt ends
        // can drift slightly; they are pinned below.
        val radius = residuals.average()
        val angles = p.map { Math.atan2((it.y-startY-cy), (it.x-startX-cx)) }
        val turn = sweep(angles); val turnSum = turn.first; val turnConsistency = turn.second
        val deviations = residuals.map { abs(it - radius) }
        // Needs a visible bend (lineMiss at least 3% of the chord), small mean and maximum radial
        // deviation, a turn of 0.3 to 6.2 rad that is at least 92% one-directional, and a stroke
        // length of 0.90 to 1.12 times radius·turn.
        val looksLikeArc = radius.isFinite() && radius > 0.0 && lineMiss >= direct * 0.03f &&
            deviations.average() < maxOf(radius*0.035, minOf(0.6, direct*0.025)) &&
            deviations.max() < maxOf(direct*0.025, minOf(0.8, 0.08*direct)) &&
            abs(turnSum) in 0.30..6.20 && turnConsistency > 0.92 &&
            (length / (abs(turnSum)*radius)).let { it in 0.90..1.12 }
        if (looksLikeArc) {
            // Points about 4 units and at most 3 degrees apart: radius 50 over π gives max(39.3,
            // 60) = 60, raised to the minimum of 72.
            val count = ceil(maxOf(radius*abs(turnSum)/4.0, abs(turnSum)/(Math.PI/60.0))).toInt().coerceIn(72,1024)
            val arc = (0..count).map { i -> val t = angles.first() + turnSum*i/count; offsetPoint(radius*cos(t), radius*sin(t), startX+cx, startY+cy) }.toMutableList()
            // The ends are replaced by the stroke's own end points, so the arc meets them exactly.
            arc[0] = p.first(); arc[count] = p.last(); return result(ShapeKind.Ellipse, arc, "Arc")
        }
        val fallback = StraightOutlineFit.open(p, diag); if (fallback != null) return result(ShapeKind.Line, fallback, "Polyline")
        // Tried only after the straight-segment chain fails.
        val smile = smileCurve(p); if (smile != null) return result(ShapeKind.Ellipse, smile, "Curve")
        // A loosely straight stroke that matched nothing else still becomes a line.
        return if (looksLikeLine) lineFit(p.first(), p.last()) else null
    }

    private fun offsetPoint(x: Double, y: Double, cx: Double, cy: Double) =
        Pt((x+cx).toFloat(), (y+cy).toFloat())

    /**
     * Unlike result, reports the two end points as a and b instead of the bounding box.
     */
    private fun lineFit(a: Pt, b: Pt) = Fit(ShapeKind.Line, a, b, listOf(a,b), "Line")

    /**
     * Fits one bump over the end-to-end chord, either a parabola or a rounded half-ellipse, and
     * returns the better outline or null.
     */
    private fun smileCurve(p: List<Pt>): List<Pt>? {
        val left = p.first(); val right = p.last()
        val chordX = (right.x - left.x).toDouble(); val chordY = (right.y - left.y).toDouble()
        val chord = Math.hypot(chordX, chordY)
        if (chord < 6.0) return null
        // Unit normal to the chord, used as the axis of the offsets.
        val horizontalX = -chordY / chord; val horizontalY = chordX / chord
        // Each row: position along the chord (0..1) and signed offset from it.
        val rows = p.map { point ->
            val vx = (point.x - left.x).toDouble(); val vy = (point.y - left.y).toDouble()
            Pair((vx*chordX + vy*chordY) / (chord*chord), vx*horizontalX + vy*horizontalY)
        }
        // Every sample must project onto the chord, with 1% slack at each end.
        if (rows.any { it.first < -0.01 || it.first > 1.01 }) return null
        // The projection must move forward along the chord, stepping back at most 2.5% between
        // neighbors.
        if (rows.zipWithNext().any { it.second.first < it.first.first - 0.025 }) return null
        val arch = rows.maxBy { kotlin.math.abs(it.second) }.second
        // The bump must rise between 3.5% and 55% of the chord, e.g. between 3.5 and 55 units for
        // a chord of 100.
        if (kotlin.math.abs(arch) < chord * 0.035 || kotlin.math.abs(arch) > chord * 0.55) return null
        val wrongSide = rows.count { value -> value.second * kotlin.math.sign(arch) < -chord * 0.005 }
        // With 97 samples, at most 2 may lie more than 0.5% of the chord on the opposite side.
        if (wrongSide > rows.size * 0.03) return null
        val apex = rows.maxBy { kotlin.math.abs(it.second) }.first
        // The highest point must lie in the middle half of the chord.
        if (apex !in 0.25..0.75) return null
        fun basis(rounded: Boolean, u: Double): Double {
            // Equals 1 at the chord middle and 0 at both ends; its square root traces a
            // half-ellipse.
            val parabola = (4.0 * u * (1.0 - u)).coerceAtLeast(0.0)
            return if (rounded) sqrt(parabola) else parabola
        }
        var best: List<Pt>? = null; var bestResidual = Double.POSITIVE_INFINITY
        for (rounded in listOf(false, true)) {
            // Least-squares scale of the basis against the offsets; the denominator is positive
            // because the apex lies where the basis is nonzero.
            val coefficient = rows.sumOf { (u, h) -> basis(rounded, u) * h } / rows.sumOf { (u, _) -> basis(rounded, u).pow(2.0) }
            val residuals = rows.map { (u, h) -> kotlin.math.abs(h - coefficient * basis(rounded, u)) }
            val residual = residuals.average()
            // A candidate is kept only within the error limits and when strictly better than the
            // one before, so the parabola wins ties.
            if (residual > maxOf(0.25, chord * 0.012) || residuals.max() > maxOf(0.55, chord * 0.025) || residual >= bestResidual) continue
            bestResidual = residual
            // About one point per 4 units of chord plus twice the bump height, clamped to
            // 72..1024.
            val count = ceil((chord + 2.0 * kotlin.math.abs(coefficient)) / 4.0).toInt().coerceIn(72, 1024)
            val generated = (0..count).map { index ->
                var u = index.toDouble() / count
                // Denser sampling near the ends for the rounded shape.
                if (rounded) u = (1 - Math.cos(u * Math.PI)) / 2.0
                val offset = coefficient * basis(rounded, u)
                Pt(
                    (left.x + chordX*u + horizontalX*offset).toFloat(),
                    (left.y + chordY*u + horizontalY*offset).toFloat()
                )
            }.toMutableList()
            // Pins the ends to the stroke's exact end points.
            generated[0] = left; generated[generated.lastIndex] = right
            best = generated
        }
        return best
    }

    // Total signed turning of a sequence of angles, and how consistently it turns one way.
    private fun sweep(source: List<Double>): Pair<Double,Double> {
        // Each step is wrapped into −π..π, so crossing the ±π seam counts as a small turn.
        val deltas = source.drop(1).mapIndexed { i, v -> var d = v - source[i]; while(d > Math.PI) d -= 2*Math.PI; while(d < -Math.PI) d += 2*Math.PI; d }
        val total = deltas.sum(); val polyline = deltas.sumOf { kotlin.math.abs(it) }
        // A ratio of 1 means every step turns the same way, e.g. steps 0.5, 0.5 and −0.2 give
        // 0.8/1.2 ≈ 0.67; input without movement gives 0.
        return Pair(total, if (polyline > 0) kotlin.math.abs(total)/polyline else 0.0)
    }

    /**
     * Distance to the closed segment a–b: the projection parameter is clamped to 0..1, and a
     * zero-length segment falls back to the distance to a.
     */
    private fun segmentDistance(p: Pt, a: Pt, b: Pt): Float {
        val dx = b.x-a.x; val dy = b.y-a.y
        val l2 = dx*dx+dy*dy
        if (l2 == 0f) return Geometry.distance(p,a)
        val t = (((p.x-a.x)*dx + (p.y-a.y)*dy) / l2).coerceIn(0f,1f)
        return Math.hypot((p.x-a.x-t*dx).toDouble(), (p.y-a.y-t*dy).toDouble()).toFloat()
    }

    /**
     * Returns n+1 points spaced evenly by path length and keeps the exact first and last points.
     */
    private fun resample(p: List<Pt>, n: Int): List<Pt> {
        val d = FloatArray(p.size); for (i in 1 until p.size) d[i] = d[i-1] + Geometry.distance(p[i-1], p[i])
        // j only moves forward because the targets grow with i, so the walk is linear in the input
        // size.
        var j = 1; return (0..n).map { i -> if (i == 0) p.first() else if (i == n) p.last() else {
            val target = d.last()*i/n; while (j < p.lastIndex && d[j] < target) j++
            val k = j-1; val t = ((target-d[k])/(d[j]-d[k])).coerceIn(0f,1f)
            Pt(p[k].x+(p[j].x-p[k].x)*t, p[k].y+(p[j].y-p[k].y)*t)
        } }
    }

    /**
     * fit sets a and b to the bounding-box corners, except lineFit, which uses the end points;
     * outline defaults to Geometry.shape of those two points.
     */
    data class Fit(
        val kind: ShapeKind,
        val a: Pt,
        val b: Pt,
        val outline: List<Pt> = Geometry.shape(kind, a, b),
        val recognized: String = kind.name,
    )
}
