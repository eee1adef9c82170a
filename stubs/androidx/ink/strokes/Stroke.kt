// Stand-in for androidx.ink.strokes Stroke and InProgressStroke (Jetpack Ink), which no registry
// here serves: a brush with the inputs drawn with it, and the shape those inputs cover.
package androidx.ink.strokes

import androidx.ink.brush.Brush
import androidx.ink.brush.BrushFamily
import androidx.ink.geometry.Box
import kotlin.math.ceil
import kotlin.math.hypot
import kotlin.math.max

/** A finished stroke; it keeps its own copy of [inputs]. */
class Stroke(val brush: Brush, inputs: StrokeInputBatch) {
    val inputs: StrokeInputBatch = StrokeInputBatch(ArrayList(inputs.inputs))

    /**
     * Here the shape is worked out again from the inputs on every query. Jetpack Ink's stroke
     * shape is a mesh built once with the stroke.
     */
    val shape = Shape()

    /**
     * The stroke's centre line, x and y in turn: each input position averaged over the brush
     * family's sliding window (the stabiliser), or as it came.
     */
    internal fun points(): FloatArray {
        val raw = inputs.inputs
        val half = ((brush.family.inputModel as? BrushFamily.SlidingWindowModel)?.windowSizeMillis ?: 0L) / 2
        val out = FloatArray(raw.size * 2)
        for (i in raw.indices) {
            val t = raw[i].elapsedTimeMillis
            var sx = 0f; var sy = 0f; var n = 0
            var j = i
            while (j > 0 && raw[j - 1].elapsedTimeMillis >= t - half) j--
            while (j < raw.size && raw[j].elapsedTimeMillis <= t + half) { sx += raw[j].x; sy += raw[j].y; n++; j++ }
            out[2 * i] = if (n > 0) sx / n else raw[i].x
            out[2 * i + 1] = if (n > 0) sy / n else raw[i].y
        }
        return out
    }

    /** The area the stroke covers: its centre line widened by half the brush size. */
    inner class Shape {
        /**
         * Whether more than [coverageThreshold] of the stroke lies on [box], measured on points
         * sampled along the centre line at most a quarter brush size apart.
         */
        fun computeCoverageIsGreaterThan(box: Box, coverageThreshold: Float): Boolean {
            val p = points()
            if (p.isEmpty()) return false
            val r = brush.size / 2
            var samples = 0
            var hits = 0
            fun sample(x: Float, y: Float) {
                samples++
                val dx = max(max(box.xMin - x, x - box.xMax), 0f)
                val dy = max(max(box.yMin - y, y - box.yMax), 0f)
                if (hypot(dx, dy) <= r) hits++
            }
            sample(p[0], p[1])
            for (i in 2 until p.size step 2) {
                val steps = ceil(hypot(p[i] - p[i - 2], p[i + 1] - p[i - 1]) / (r / 2)).toInt().coerceIn(1, 10_000)
                for (k in 1..steps) {
                    val t = k.toFloat() / steps
                    sample(p[i - 2] + (p[i] - p[i - 2]) * t, p[i - 1] + (p[i + 1] - p[i - 1]) * t)
                }
            }
            return hits.toFloat() / samples > coverageThreshold
        }
    }
}

/** A stroke still being drawn: inputs are added as the pointer moves. */
class InProgressStroke(val brush: Brush) {
    val inputs = MutableStrokeInputBatch()

    fun toImmutable(): Stroke = Stroke(brush, inputs)
}
