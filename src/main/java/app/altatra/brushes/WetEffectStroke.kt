/*
 * Records one stroke's points twice, into an ink input batch that finish turns into a Stroke and
 * into EffectBrushRenderer geometry.
 */
package app.altatra.brushes

import androidx.ink.brush.Brush
import androidx.ink.brush.InputToolType
import androidx.ink.strokes.MutableStrokeInputBatch
import androidx.ink.strokes.Stroke

class WetEffectStroke(val spec: BrushSpec, val brush: Brush, private val tool: InputToolType) {

    val geometry = EffectBrushRenderer.Geometry()
    private val inputs = MutableStrokeInputBatch()
    private var lastTime = -1L

    /**
     * Non-finite points are dropped; lastTime starts at -1, so after a point stored at 10, an
     * elapsed of 7 is stored as 11.
     */
    fun append(x: Float, y: Float, elapsed: Long, pressure: Float) {
        if (!x.isFinite() || !y.isFinite()) return

        // Input timestamps must strictly increase.
        val time = elapsed.coerceAtLeast(lastTime + 1)
        inputs.add(
            tool,
            x,
            y,
            time,
            pressure = pressure.coerceIn(0f, 1f),
        )
        geometry.append(x, y)
        lastTime = time
    }

    fun finish(): Stroke = Stroke(brush, inputs)
}
