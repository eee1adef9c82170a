/*
 * Renders a MotionScene at a given time onto an Android Canvas, or into a new Bitmap. draw clips
 * to the scene, fills the background and applies the camera. For each drawable object it
 * optionally clips to a mask, applies the object's world transform and combines its opacity with
 * its ancestors'. It then draws either text or the outline built by path. ink and gradient set up
 * the shared Paint for each pass, and bitmap can add motion blur by summing earlier frames.
 */
package app.altatra.motion

import android.graphics.Bitmap
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PathMeasure
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Shader
import android.graphics.Typeface

import app.altatra.engine.MotionEvaluation
import app.altatra.engine.MotionMatrix
import app.altatra.engine.MotionMorphs
import app.altatra.engine.MotionObject
import app.altatra.engine.MotionProperty
import app.altatra.engine.MotionScene
import app.altatra.engine.VectorKind

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin

object MotionRenderer {

    /**
     * The values fill Android's row-major 3x3 matrix, so a point maps to (a*x + c*y + tx, b*x +
     * d*y + ty).
     */
    fun matrix(m: MotionMatrix): Matrix = Matrix().apply {
        setValues(
            floatArrayOf(
                m.a, m.c, m.tx,
                m.b, m.d, m.ty,
                0f, 0f, 1f,
            ),
        )
    }

    /**
     * Shapes are centred on the origin and placed later by the world matrix; any kind not listed
     * gives an empty path.
     */
    fun path(o: MotionObject): Path = Path().apply {
        when (o.kind) {
            VectorKind.Rectangle -> addRoundRect(
                -o.width / 2f,
                -o.height / 2f,
                o.width / 2f,
                o.height / 2f,
                12f,
                12f,
                Path.Direction.CW,
            )
            VectorKind.Ellipse -> addOval(
                -o.width / 2f,
                -o.height / 2f,
                o.width / 2f,
                o.height / 2f,
                Path.Direction.CW,
            )
            VectorKind.Star -> {
                // Five-pointed star: even points on the outer radius, odd points on the inner one
                val inner = 0.44f
                // Eleven points 36 degrees apart: point 10 lands back on point 0 at the top, and
                // for example i = 1 sits at -54 degrees on the 0.44 inner radius.
                for (i in 0..10) {
                    val angle = -PI / 2 + i * PI / 5
                    val radius = if (i % 2 == 0) 1f else inner
                    // Width and height scale x and y separately, so the star stretches to fill its
                    // box.
                    val x = (cos(angle) * o.width * radius / 2).toFloat()
                    val y = (sin(angle) * o.height * radius / 2).toFloat()
                    if (i == 0) moveTo(x, y) else lineTo(x, y)
                }
                close()
            }
            VectorKind.Path -> {
                fillType = if (o.evenOdd) Path.FillType.EVEN_ODD else Path.FillType.WINDING
                // groupBy keeps contours in first-seen order and nodes in list order; each segment
                // runs from a's out handle to b's in handle.
                o.nodes.groupBy { it.contour }.values.forEach { nodes ->
                    nodes.firstOrNull()?.let { moveTo(it.x, it.y) }
                    nodes.zipWithNext().forEach { (a, b) ->
                        cubicTo(a.outX, a.outY, b.inX, b.inY, b.x, b.y)
                    }
                    // The closing curve joins the last node back to the first; a single-node
                    // contour gets no closing curve.
                    if (o.closed && nodes.size > 1) {
                        val a = nodes.last()
                        val b = nodes.first()
                        cubicTo(a.outX, a.outY, b.inX, b.inY, b.x, b.y)
                        close()
                    }
                }
            }
            else -> Unit
        }
    }

    /**
     * Returns the part of the outline covering a fraction of its total length, taking contours in
     * order; for contours of 100 and 50 at 0.5, the total is 150 and the first 75 of the first
     * contour is kept.
     */
    fun revealed(outline: Path, fraction: Float): Path {
        val amount = fraction.coerceIn(0f, 1f)
        if (amount >= 1f) return Path(outline)
        val result = Path()
        if (amount <= 0f) return result
        var total = 0f
        PathMeasure(outline, false).apply {
            // The loop is do-while because a new PathMeasure already sits on the first contour.
            do {
                total += length
            } while (nextContour())
        }
        var remaining = total * amount
        // A fresh measure is needed because the first one has already moved past the last contour.
        val measure = PathMeasure(outline, false)
        do {
            if (remaining <= 0f) break
            val consumed = min(measure.length, remaining)
            measure.getSegment(0f, consumed, result, true)
            // The full contour length is subtracted, not the consumed part, so remaining drops to
            // zero or below after a partial contour and the loop stops.
            remaining -= measure.length
        } while (measure.nextContour())
        return result
    }

    fun draw(canvas: Canvas, scene: MotionScene, timeMs: Long) {
        // Restoring to this count at the end leaves the caller's canvas state as it was.
        val count = canvas.save()
        canvas.clipRect(0f, 0f, scene.width.toFloat(), scene.height.toFloat())
        canvas.drawColor(scene.background)
        // The clip and background are applied before the camera, so they stay in scene pixels
        // while objects move with the camera.
        canvas.concat(matrix(MotionEvaluation.camera(scene, timeMs)))

        // This lookup serves both masks and parents; with duplicate ids, associateBy keeps the
        // last object.
        val objects = scene.objects.associateBy { it.id }
        scene.objects.forEach { obj ->
            if (!obj.visible || obj.kind == VectorKind.Group || obj.kind == VectorKind.Camera) return@forEach
            val save = canvas.save()
            // The mask outline is placed with its own world matrix before this object's transform
            // is added, and it is clipped under the camera; an unknown mask id skips clipping.
            obj.mask?.let { maskId ->
                objects[maskId]?.let { mask ->
                    canvas.clipPath(path(mask.copy(nodes = MotionMorphs.nodes(mask, timeMs))).apply { transform(matrix(MotionEvaluation.world(scene, mask.id, timeMs))) })
                }
            }
            canvas.concat(matrix(MotionEvaluation.world(scene, obj.id, timeMs)))
            // Opacity is multiplied down the ancestor chain, so 0.8 under a parent at 0.5 gives
            // 0.4; a hidden ancestor forces zero, and a missing parent id ends the walk.
            var alpha = obj.value(MotionProperty.Opacity, timeMs).coerceIn(0f, 1f)
            var parent = obj.parent
            while (parent != null) {
                val item = objects[parent] ?: break
                if (!item.visible) alpha = 0f
                alpha *= item.value(MotionProperty.Opacity, timeMs).coerceIn(0f, 1f)
                parent = item.parent
            }
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                strokeJoin = Paint.Join.ROUND
                strokeCap = Paint.Cap.ROUND
            }
            if (obj.kind == VectorKind.Text) {
                // Text is drawn in the fill colour unless fill is exactly 0, in which case the
                // stroke colour is used.
                ink(paint, obj, timeMs, alpha, if (obj.fill != 0) obj.fill else obj.stroke)
                paint.textSize = obj.height
                paint.typeface = Typeface.create("sans-serif", Typeface.BOLD)
                paint.textAlign = Paint.Align.CENTER
                gradient(obj, timeMs, paint, max(obj.width, paint.measureText(obj.text)))
                // The baseline sits at 0.35 of the height below the origin, so the glyphs sit
                // around the object's centre.
                canvas.drawText(obj.text, 0f, obj.height * 0.35f, paint)
                // The restore must happen here because the early return skips the one at the end
                // of the loop.
                canvas.restoreToCount(save)
                return@forEach
            }
            val outline = path(obj.copy(nodes = MotionMorphs.nodes(obj, timeMs)))
            // ushr(24) extracts the alpha byte, so a fully transparent fill skips the fill pass.
            if (obj.fill.ushr(24) != 0) {
                paint.style = Paint.Style.FILL
                ink(paint, obj, timeMs, alpha, obj.fill)
                gradient(obj, timeMs, paint, obj.width)
                canvas.drawPath(outline, paint)
            }
            if (obj.strokeWidth > 0f && obj.stroke.ushr(24) != 0) {
                paint.style = Paint.Style.STROKE
                paint.strokeWidth = obj.strokeWidth
                // ink clears the shader, so the gradient applies only to the fill and the stroke
                // uses a flat colour.
                ink(paint, obj, timeMs, alpha, obj.stroke)
                // Reveal trims only the stroke; the fill is always drawn whole.
                val reveal = obj.value(MotionProperty.Reveal, timeMs).coerceIn(0f, 1f)
                canvas.drawPath(if (reveal < 1f) revealed(outline, reveal) else outline, paint)
            }
            canvas.restoreToCount(save)
        }
        canvas.restoreToCount(count)
    }

    private fun tint(obj: MotionObject, timeMs: Long, color: Int): Int {
        val hsv = FloatArray(3)
        Color.colorToHSV(color, hsv)
        // The hue offset wraps with mod, so 350 plus 20 gives 10; the original alpha is kept.
        hsv[0] = (hsv[0] + obj.value(MotionProperty.Hue, timeMs)).mod(360f)
        return Color.HSVToColor(Color.alpha(color), hsv)
    }

    private fun ink(paint: Paint, obj: MotionObject, timeMs: Long, alpha: Float, color: Int) {
        val baseColor = tint(obj, timeMs, color)
        // The same Paint serves both the fill and stroke passes, so leftover shader and shadow
        // settings are cleared first.
        paint.shader = null
        paint.clearShadowLayer()
        val glow = obj.value(MotionProperty.Glow, timeMs).coerceIn(0f, 60f)
        val shadow = obj.value(MotionProperty.Shadow, timeMs).coerceIn(0f, 60f)
        // Shadow wins over glow: shadow 10 with glow 0 gives radius 6 and offset (10, 10) in
        // translucent black; glow alone makes an unshifted halo in the object's colour.
        if (shadow > 0f) {
            paint.setShadowLayer(max(glow, shadow * 0.6f), shadow, shadow, 0x99000000.toInt())
        } else if (glow > 0f) {
            paint.setShadowLayer(glow, 0f, 0f, baseColor)
        }
        val blur = obj.value(MotionProperty.Blur, timeMs).coerceIn(0f, 30f)
        paint.maskFilter = if (blur > 0f) BlurMaskFilter(blur, BlurMaskFilter.Blur.NORMAL) else null
        paint.color = baseColor
        // Alpha is set after color because setting the color replaces it; for example 255 times
        // 0.4 gives 102.
        paint.alpha = (Color.alpha(baseColor) * alpha).roundToInt().coerceIn(0, 255)
    }

    private fun gradient(obj: MotionObject, timeMs: Long, paint: Paint, width: Float) {
        // Without fillEnd the shader is left alone; the gradient passes through the origin along
        // the animated angle, with each half-axis at least 40.
        val end = obj.fillEnd ?: return
        val radians = obj.value(MotionProperty.GradientAngle, timeMs) * PI.toFloat() / 180f
        val dx = cos(radians) * max(width, 80f) / 2f
        val dy = sin(radians) * max(obj.height, 80f) / 2f
        paint.shader = LinearGradient(-dx, -dy, dx, dy, tint(obj, timeMs, obj.fill), tint(obj, timeMs, end), Shader.TileMode.CLAMP)
    }

    fun bitmap(scene: MotionScene, timeMs: Long, scale: Float): Bitmap {
        // Each side is at least one pixel, so a 1080-wide scene at scale 0.5 gives 540.
        val width = (scene.width * scale).roundToInt().coerceAtLeast(1)
        val height = (scene.height * scale).roundToInt().coerceAtLeast(1)
        val image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(image)
        if (!scene.motionBlur) {
            canvas.scale(scale, scale)
            draw(canvas, scene, timeMs)
            return image
        }
        // Motion blur: add three slightly earlier frames on top of each other
        val layer = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        // The finally block recycles the layer bitmap even if drawing throws.
        try {
            val paint = Paint().apply {
                // 85 is a third of 255, so the three additive passes together reach about full
                // intensity.
                alpha = 85
                xfermode = PorterDuffXfermode(PorterDuff.Mode.ADD)
            }
            for (index in 0..2) {
                layer.eraseColor(0)
                Canvas(layer).apply {
                    scale(scale, scale)
                    // The frames are 0, 250/fps and 500/fps ms earlier, with integer division (0,
                    // 8 and 16 at 30 fps), and are clamped so time never goes below zero.
                    draw(this, scene, (timeMs - index * 250L / scene.fps).coerceAtLeast(0L))
                }
                canvas.drawBitmap(layer, 0f, 0f, paint)
            }
        } finally {
            layer.recycle()
        }
        return image
    }
}
