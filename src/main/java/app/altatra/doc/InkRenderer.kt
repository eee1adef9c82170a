/*
 * Draws ink strokes onto an Android Canvas through the androidx.ink canvas renderer, with two
 * additions. drawTap paints a stroke with one input, or two inputs at almost the same spot, as a
 * plain filled circle in the brush colour, and returns false for any other stroke so it can be
 * drawn the normal way. clipped wraps a fresh renderer so that each draw overload runs inside a
 * saved and clipped canvas state and then restores it.
 */
package app.altatra.doc

import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import androidx.ink.geometry.AffineTransform
import androidx.ink.rendering.android.canvas.CanvasStrokeRenderer
import androidx.ink.strokes.InProgressStroke
import androidx.ink.strokes.Stroke
import androidx.ink.strokes.StrokeInput

/** Stroke rendering plus a dedicated tap-dot path. */
object InkRenderer {

    /**
     * Each call builds a new renderer with no shared state, and clipped relies on this for its own
     * inner instance.
     */
    fun create(): CanvasStrokeRenderer = CanvasStrokeRenderer.create(true)

    /**
     * Draw [stroke] as a filled circle iff it is an effectively-1-point stroke,
     * and return whether it did.
     */
    fun drawTap(canvas: Canvas, stroke: Stroke): Boolean {
        val n = stroke.inputs.size
        // Zero inputs, or three or more, are never treated as a tap, and false means nothing was
        // drawn.
        if (n !in 1..2) return false
        // Inputs are copied out by index into a fresh StrokeInput, and the first one sets the
        // dot's centre.
        val a = StrokeInput().also { stroke.inputs.populate(0, it) }
        val x = a.x
        val y = a.y
        if (n == 2) {
            val b = StrokeInput().also { stroke.inputs.populate(1, it) }
            // The two points count as one when |dx|+|dy| is at most 0.001. For example, (10,10)
            // and (10.0005,10) give 0.0005 and draw a dot, while (10,10) and (10.01,10) give 0.01
            // and return false.
            if (kotlin.math.abs(b.x - a.x) + kotlin.math.abs(b.y - a.y) > 1e-3f) return false
        }
        // Half the brush size is the dot radius.
        canvas.drawCircle(x, y, stroke.brush.size * 0.5f, Paint(Paint.ANTI_ALIAS_FLAG).apply {
            // A new antialiased Paint is made on each call, filled with the brush's ARGB colour.
            color = stroke.brush.colorIntArgb
        })
        return true
    }

    /**
     * A renderer that never paints outside [width] x [height]: every draw is
     * clipped to that rectangle.
     */
    fun clipped(width: Int, height: Int): CanvasStrokeRenderer {
        // One inner renderer is created per clipped call and shared by all eight overloads below.
        val inner = create()
        return object : CanvasStrokeRenderer {

            // The clip rectangle is in the canvas's current coordinates. Because restoreToCount
            // sits in finally, the clip is removed even if the inner draw throws, so later drawing
            // on the same canvas is never clipped by it.
            private inline fun inside(canvas: Canvas, draw: () -> Unit) {
                val save = canvas.save()
                try {
                    canvas.clipRect(0f, 0f, width.toFloat(), height.toFloat())
                    draw()
                } finally {
                    canvas.restoreToCount(save)
                }
            }

            // Finished strokes with a Matrix transform are passed to inner unchanged, only inside
            // the clip.
            override fun draw(canvas: Canvas, stroke: Stroke, strokeToScreenTransform: Matrix) =
                inside(canvas) { inner.draw(canvas, stroke, strokeToScreenTransform) }

            override fun draw(
                canvas: Canvas,
                stroke: Stroke,
                strokeToScreenTransform: Matrix,
                textureAnimationProgress: Float,
            ) = inside(canvas) { inner.draw(canvas, stroke, strokeToScreenTransform, textureAnimationProgress) }

            // Same forwarding for finished strokes given an AffineTransform.
            override fun draw(canvas: Canvas, stroke: Stroke, strokeToScreenTransform: AffineTransform) =
                inside(canvas) { inner.draw(canvas, stroke, strokeToScreenTransform) }

            override fun draw(
                canvas: Canvas,
                stroke: Stroke,
                strokeToScreenTransform: AffineTransform,
                textureAnimationProgress: Float,
            ) = inside(canvas) { inner.draw(canvas, stroke, strokeToScreenTransform, textureAnimationProgress) }

            // In-progress strokes go through the same clip-and-forward path.
            override fun draw(
                canvas: Canvas,
                inProgressStroke: InProgressStroke,
                strokeToScreenTransform: Matrix,
            ) = inside(canvas) { inner.draw(canvas, inProgressStroke, strokeToScreenTransform) }

            override fun draw(
                canvas: Canvas,
                inProgressStroke: InProgressStroke,
                strokeToScreenTransform: Matrix,
                textureAnimationProgress: Float,
            ) = inside(canvas) {
                inner.draw(canvas, inProgressStroke, strokeToScreenTransform, textureAnimationProgress)
            }

            override fun draw(
                canvas: Canvas,
                inProgressStroke: InProgressStroke,
                strokeToScreenTransform: AffineTransform,
            ) = inside(canvas) { inner.draw(canvas, inProgressStroke, strokeToScreenTransform) }

            override fun draw(
                canvas: Canvas,
                inProgressStroke: InProgressStroke,
                strokeToScreenTransform: AffineTransform,
                textureAnimationProgress: Float,
            ) = inside(canvas) {
                inner.draw(canvas, inProgressStroke, strokeToScreenTransform, textureAnimationProgress)
            }
        }
    }
}
