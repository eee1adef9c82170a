/*
 * Test helper that turns a flat array of alternating x and y values into a stroke input batch,
 * adding one input per pair.
 */
package androidx.ink.strokes.testing

import androidx.ink.brush.InputToolType
import androidx.ink.strokes.MutableStrokeInputBatch
import androidx.ink.strokes.StrokeInput

/** Builds a [MutableStrokeInputBatch] from a series of (x, y) point pairs. */
@JvmOverloads
fun buildStrokeInputBatchFromPoints(
    points: FloatArray,
    toolType: InputToolType = InputToolType.STYLUS,
    startTime: Long = 0,
): MutableStrokeInputBatch =
    MutableStrokeInputBatch().apply {
        var time = startTime
        for (i in points.indices step 2) {
            val input = StrokeInput()
            // Times run startTime, startTime + 1, and so on, so each pair gets its own increasing
            // millisecond.
            input.update(x = points[i], y = points[i + 1], elapsedTimeMillis = time++, toolType)
            add(input)
        }
    }
