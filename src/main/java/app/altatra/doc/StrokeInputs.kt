package app.altatra.doc

import androidx.ink.strokes.MutableStrokeInputBatch
import androidx.ink.strokes.StrokeInput
import androidx.ink.strokes.StrokeInputBatch

/** Helpers that build a new input batch from a prefix or a point map. */

/** The first [count] inputs of this batch, as a fresh mutable batch. */
fun StrokeInputBatch.prefix(count: Int): MutableStrokeInputBatch {
    val out = MutableStrokeInputBatch()
    // A single StrokeInput is reused as scratch and overwritten by populate on each pass.
    val input = StrokeInput()
    // A count above size is clamped, and zero or negative yields an empty batch.
    for (i in 0 until count.coerceAtMost(size)) {
        out.add(populate(i, input))
    }
    return out
}

/** [map] applied to every position, keeping the rest of each sample. */
fun StrokeInputBatch.mapped(map: (Float, Float) -> Pair<Float, Float>): MutableStrokeInputBatch {
    val out = MutableStrokeInputBatch()
    val input = StrokeInput()
    for (i in 0 until size) {
        populate(i, input)
        val (nx, ny) = map(input.x, input.y)
        // Only x and y come from map. Tool type, time, length unit, pressure, tilt and orientation
        // pass through unchanged.
        out.add(
            input.toolType, nx, ny, input.elapsedTimeMillis, input.strokeUnitLengthCm,
            input.pressure, input.tiltRadians, input.orientationRadians
        )
    }
    return out
}
