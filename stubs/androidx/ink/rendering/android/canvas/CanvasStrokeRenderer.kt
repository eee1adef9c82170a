// Stand-in for androidx.ink.rendering.android.canvas.CanvasStrokeRenderer (Jetpack Ink), which no
// registry here serves. Not a renderer rebuilt: it draws a stroke's centre line as a round path
// in the brush's colour and size, enough to show the stroke.
package androidx.ink.rendering.android.canvas

import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import androidx.ink.geometry.AffineTransform
import androidx.ink.strokes.InProgressStroke
import androidx.ink.strokes.Stroke

/**
 * Draws strokes on a [Canvas] that already carries the stroke-to-screen transform; the transform
 * passed along is only a hint, as is the texture animation progress.
 */
interface CanvasStrokeRenderer {
    fun draw(canvas: Canvas, stroke: Stroke, strokeToScreenTransform: Matrix)

    fun draw(canvas: Canvas, stroke: Stroke, strokeToScreenTransform: Matrix, textureAnimationProgress: Float) =
        draw(canvas, stroke, strokeToScreenTransform)

    fun draw(canvas: Canvas, stroke: Stroke, strokeToScreenTransform: AffineTransform) =
        draw(canvas, stroke, strokeToScreenTransform.toMatrix())

    fun draw(canvas: Canvas, stroke: Stroke, strokeToScreenTransform: AffineTransform, textureAnimationProgress: Float) =
        draw(canvas, stroke, strokeToScreenTransform.toMatrix())

    fun draw(canvas: Canvas, inProgressStroke: InProgressStroke, strokeToScreenTransform: Matrix) =
        draw(canvas, inProgressStroke.toImmutable(), strokeToScreenTransform)

    fun draw(canvas: Canvas, inProgressStroke: InProgressStroke, strokeToScreenTransform: Matrix, textureAnimationProgress: Float) =
        draw(canvas, inProgressStroke, strokeToScreenTransform)

    fun draw(canvas: Canvas, inProgressStroke: InProgressStroke, strokeToScreenTransform: AffineTransform) =
        draw(canvas, inProgressStroke, strokeToScreenTransform.toMatrix())

    fun draw(canvas: Canvas, inProgressStroke: InProgressStroke, strokeToScreenTransform: AffineTransform, textureAnimationProgress: Float) =
        draw(canvas, inProgressStroke, strokeToScreenTransform.toMatrix())

    companion object {
        // forcePathRendering is ignored in this stub. In Jetpack Ink it chooses path rendering
        // over mesh rendering.
        fun create(forcePathRendering: Boolean = false): CanvasStrokeRenderer = PathRenderer()
    }
}

private class PathRenderer : CanvasStrokeRenderer {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }

    override fun draw(canvas: Canvas, stroke: Stroke, strokeToScreenTransform: Matrix) {
        val p = stroke.points()
        if (p.isEmpty()) return
        val path = Path()
        path.moveTo(p[0], p[1])
        // A single input still shows as a dot: the round cap of a zero-length line.
        if (p.size == 2) path.lineTo(p[0], p[1])
        for (i in 2 until p.size step 2) path.lineTo(p[i], p[i + 1])
        paint.color = stroke.brush.colorIntArgb
        paint.strokeWidth = stroke.brush.size
        canvas.drawPath(path, paint)
    }
}
