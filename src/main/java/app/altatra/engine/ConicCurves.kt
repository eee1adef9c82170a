/*
 * Approximates a weighted (rational) quadratic curve with cubic Bézier segments. convert checks
 * its inputs and starts convertSplit on the whole parameter range 0..1. convertSplit fits one
 * cubic to a sub-range, using exact points from convertPoint and tangents from convertDerivative.
 * It measures the gap at sample points and halves the range until the gap is within the tolerance.
 * Left halves are appended first, so the list runs in parameter order and each segment's end is
 * the next one's start.
 */
package app.altatra.engine

import kotlin.math.hypot

/** A conic (SVG-style curve) converted to cubic Bézier segments. */
object ConicCurves {
    /** One cubic Bézier segment. */
    data class Cubic(val start: Pt, val first: Pt, val second: Pt, val end: Pt)

    /** Control polygon → enough cubic segments to hold the curve within [tolerance]. */
    fun convert(p0: Pt, p1: Pt, p2: Pt, weight: Float, tolerance: Float): List<Cubic> {
        /**
         * The weight cap and the finiteness checks keep every denominator below positive and
         * finite; a bad argument throws IllegalArgumentException.
         */
        require(weight.isFinite() && weight > 0f && weight <= 100f && tolerance.isFinite() && tolerance > 0f)
        require(listOf(p0, p1, p2).all { it.x.isFinite() && it.y.isFinite() })
        val out = mutableListOf<Cubic>()
        convertSplit(weight, p0, p1, p2, 0.0, 1.0, tolerance, out, 0)
        return out
    }

    /**
     * Evaluates the curve at t: the middle point's Bernstein term is scaled by weight and the sum
     * is divided by the total weight. With weight 1 the denominator is 1, giving a plain
     * quadratic; at t = 0.5 the middle point gets the share w/(1+w).
     */
    private fun convertPoint(weight: Float, p0: Pt, p1: Pt, p2: Pt, t: Double): Pt {
        val omt = 1 - t
        val b2 = omt * omt
        val b1 = 2 * omt * t * weight
        val b0 = t * t
        val denominator = b2 + b1 + b0   // a positive, finite weight keeps this finite
        return Pt(
            ((p0.x * b2 + p1.x * b1 + p2.x * b0) / denominator).toFloat(),
            ((p0.y * b2 + p1.y * b1 + p2.y * b0) / denominator).toFloat()
        )
    }

    private fun convertDerivative(weight: Float, p0: Pt, p1: Pt, p2: Pt, t: Double): Pt {
        val omt = 1.0 - t
        // This is the denominator's derivative, 2(w−1)(1−2t), which is zero everywhere when weight
        // is 1.
        val derivative = 2.0 * (weight - 1) * (1.0 - 2 * t)
        val denominator = omt * omt + 2.0 * weight * omt * t + t * t
        return Pt(
            convertDerivativeAxis(omt, weight, t, denominator, derivative, p0.x, p1.x, p2.x),
            convertDerivativeAxis(omt, weight, t, denominator, derivative, p0.y, p1.y, p2.y)
        )
    }

    private fun convertSplit(
        weight: Float,
        p0: Pt,
        p1: Pt,
        p2: Pt,
        t0: Double,
        t1: Double,
        tolerance: Float,
        out: MutableList<Cubic>,
        depth: Int
    ) {
        val start = convertPoint(weight, p0, p1, p2, t0)
        val end = convertPoint(weight, p0, p1, p2, t1)
        val startD = convertDerivative(weight, p0, p1, p2, t0)
        val endD = convertDerivative(weight, p0, p1, p2, t1)
        val span = t1 - t0
        // Placing the handles a third of the span along the true tangents makes the cubic match
        // the curve's end points and end tangents; the span factor rescales the tangent from t to
        // the sub-range's own parameter.
        val handle = (span / 3).toFloat()
        val c0 = Pt(start.x + startD.x * handle, start.y + startD.y * handle)
        val c1 = Pt(end.x - endD.x * handle, end.y - endD.y * handle)
        var maxError = 0f
        // Only seven interior samples, at eighths of the sub-range, are checked; the error between
        // samples is not measured.
        for (i in 1 until 8) {
            val t = i / 8f
            val omt = 1 - t
            val exact = convertPoint(weight, p0, p1, p2, t0 + span * t)
            val approx = Pt(
                start.x * omt * omt * omt + 3 * omt * omt * t * c0.x +
                        3 * omt * t * t * c1.x + t * t * t * end.x,
                start.y * omt * omt * omt + 3 * omt * omt * t * c0.y +
                        3 * omt * t * t * c1.y + t * t * t * end.y
            )
            val error = hypot((approx.x - exact.x).toDouble(), (approx.y - exact.y).toDouble()).toFloat()
            if (error > maxError) maxError = error
        }
        if (maxError > tolerance) {
            // Each split adds one depth level, and the 4096 cap below also limits the total
            // segment count.
            require(depth < 16) { "This curve exceeds the precision limit." }
            val middle = (t0 + t1) / 2
            convertSplit(weight, p0, p1, p2, t0, middle, tolerance, out, depth + 1)
            convertSplit(weight, p0, p1, p2, middle, t1, tolerance, out, depth + 1)
            return
        }
        require(out.size < 4096)
        out += Cubic(start, c0, c1, end)
    }

    private fun convertDerivativeAxis(
        omt: Double,
        weight: Float,
        t: Double,
        denominator: Double,
        derivative: Double,
        p0: Float,
        p1: Float,
        p2: Float
    ): Float {
        // Applies the quotient rule on each axis: numerator is half the derivative of the weighted
        // sum, so result is (N'·D − N·D') / D².
        val numerator = omt * (weight * p1 - p0) + t * (p2 - weight * p1)
        val result = 2 * numerator * denominator - (omt * omt * p0 + 2 * weight * omt * t * p1 +
                t * t * p2) * derivative
        return (result / (denominator * denominator)).toFloat()
    }
}
