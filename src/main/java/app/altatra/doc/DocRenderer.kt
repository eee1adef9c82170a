/*
 * Composites a document's layers and marks onto an Android Canvas, either on screen through a
 * world-to-canvas matrix or offscreen through renderBitmap and pick, which both route into draw.
 * draw buckets marks by layer id, clips to the document bounds, fills the paper, then renders one
 * chosen layer or walks the stack in clip groups. For each layer, drawContent draws a pixel
 * override bitmap or the layer's marks and wet effects. Atop marks and clipped followers are
 * confined to existing pixels with SRC_ATOP inside a saveLayer. textPaint is reconfigured by every
 * text draw and every textSize call, so its settings carry over between calls.
 */
package app.altatra.doc

import android.graphics.Bitmap
import android.graphics.BlendMode
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Typeface
import android.os.Build

import app.altatra.brushes.BrushCatalog
import app.altatra.brushes.EffectBrushRenderer

/** Height of one text line relative to the font size. */
private const val LINE_SPACING = 1.15f

/**
 * The typeface lookup is called again for every text mark drawn or measured.
 */
class DocRenderer(private val typeface: (TextFont) -> Typeface) {

    /**
     * Draws Ink strokes that neither an effect brush nor the tap renderer handles.
     */
    private val strokes = InkRenderer.create()

    /**
     * The bitmap filter flag smooths override and fill bitmaps when they are drawn through a
     * 1/scale transform.
     */
    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)

    /**
     * Center alignment makes x = 0, after the mark's translate, the horizontal center of each
     * line.
     */
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.SUBPIXEL_TEXT_FLAG).apply {
        textAlign = Paint.Align.CENTER
    }

    /**
     * Used as the paint of a saveLayer, so content drawn inside keeps only the pixels where the
     * layer underneath already has alpha.
     */
    private val atopPaint = Paint().apply { xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP) }

    /**
     * Layers are drawn in list order, so later layers land on top. A clipped layer attaches to the
     * nearest earlier layer.
     */
    fun draw(
        canvas: android.graphics.Canvas,
        width: Int,
        height: Int,
        layers: List<Layer>,
        marks: List<Mark>,
        worldToCanvas: Matrix,
        paper: Int?,
        /** Render only this layer. */
        onlyLayer: Long? = null,
        /** Transform applied on top of the affected marks' normal transform — selection preview. */
        selection: Set<Mark> = emptySet(),
        selectionMatrix: Matrix? = null,
        /** Bitmap standing in for this layer's content. */
        pixelOverride: PixelOverride? = null,
        /** Draw layers without their opacity/blend. */
        raw: Boolean = false,
        /** Time driving time-varying brushes. */
        motionTime: Float = 0f,
        /** In-progress effect strokes, drawn on top of their layer's marks. */
        wetEffects: List<EffectDraft> = emptyList(),
    ) {
        // Marks keep their list order within each bucket, so a later mark paints over an earlier
        // one on the same layer.
        val byLayer = HashMap<Long, MutableList<Mark>>()
        for (mark in marks) byLayer.getOrPut(mark.layerId) { mutableListOf<Mark>() }.add(mark)

        // Balanced by the restore before the onlyLayer return or by the final restore.
        canvas.save()
        canvas.concat(worldToCanvas)
        // The clip is applied after the concat, so it is in world units: exactly the document
        // rectangle.
        canvas.clipRect(0f, 0f, width.toFloat(), height.toFloat())

        // With a null paper the canvas is left as it was, which is transparent for fresh bitmaps.
        if (paper != null) canvas.drawColor(paper)

        fun drawContent(layer: Layer) {
            // A pixel override replaces this layer's whole content.
            if (pixelOverride != null && pixelOverride.layerId == layer.id) {
                canvas.save()
                // The override bitmap is stored at pixelOverride.scale. At scale 2, a 4096 px
                // bitmap covers 2048 world units.
                canvas.scale(1f / pixelOverride.scale, 1f / pixelOverride.scale)
                canvas.drawBitmap(pixelOverride.bitmap, 0f, 0f, fillPaint)
                canvas.restore()
                return
            }
            byLayer[layer.id]?.forEach { mark ->
                if (selectionMatrix != null && mark in selection) {
                    canvas.save()
                    canvas.concat(selectionMatrix)
                    // The canvas now applies the selection first and then worldToCanvas, so the
                    // matrix handed to the stroke renderer is composed in the same order.
                    val movedMatrix = Matrix(selectionMatrix).apply { postConcat(worldToCanvas) }
                    drawMarkAtop(canvas, mark, movedMatrix, motionTime)
                    canvas.restore()
                } else drawMarkAtop(canvas, mark, worldToCanvas, motionTime)
            }
            // Wet effects paint over the layer's marks; atop ones through SRC_ATOP.
            wetEffects.forEach {
                if (it.layerId == layer.id) {
                    if (it.atop) {
                        // Null bounds make the atop layer cover the whole current clip.
                        canvas.saveLayer(null, atopPaint)
                        paintWet(worldToCanvas, it, canvas, motionTime)
                        canvas.restore()
                    } else paintWet(worldToCanvas, it, canvas, motionTime)
                }
            }
        }

        // Single-layer mode ignores the layer's visible flag and its clip group. An unknown id
        // draws only the paper.
        if (onlyLayer != null) {
            layers.firstOrNull { it.id == onlyLayer }?.let { layer ->
                val paint = if (raw) null else layerPaint(layer)
                canvas.saveLayer(0f, 0f, width.toFloat(), height.toFloat(), paint)
                drawContent(layer)
                canvas.restore()
            }
            // Matches the initial save, because this path skips the final restore.
            canvas.restore()
            return
        }

        // Clip groups: a base layer's visible clipped followers paint through
        // its content — everything composites into one offscreen layer
        // (base with blend/opacity, followers as SRC_ATOP at their own opacity).
        var i = 0
        while (i < layers.size) {
            val base = layers[i]
            var end = i + 1
            // The scan advances over consecutive clipped layers. For [A, B clipped, C clipped, D],
            // the group is A with B and C, and the next pass starts at D. The first layer acts as
            // a base even if it is clipped.
            while (end < layers.size && layers[end].clipped) end++

            if (base.visible) {
                val paint = if (raw) null else layerPaint(base)
                canvas.saveLayer(0f, 0f, width.toFloat(), height.toFloat(), paint)
                drawContent(base)
                for (j in (i + 1) until end) {
                    val follower = layers[j]
                    if (!follower.visible) continue
                    val atop = Paint().apply {
                        // Opacity 0.5 gives alpha 127, since 127.5 truncates. The follower's own
                        // blend is not used, and raw does not remove this opacity.
                        alpha = (follower.opacity * 255).toInt().coerceIn(0, 255)
                        xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP)
                    }
                    // SRC_ATOP composites the follower into the base's offscreen layer only where
                    // the base has content.
                    canvas.saveLayer(0f, 0f, width.toFloat(), height.toFloat(), atop)
                    drawContent(follower)
                    canvas.restore()
                }
                canvas.restore()
            }
            // Jumps past the followers that were just drawn inside the group.
            i = end
        }

        canvas.restore()
    }

    /** One copy of a wet stroke: the finished Ink stroke if there is one, else the live effect stroke. */
    private fun paintStroke(d: EffectDraft, canvas: android.graphics.Canvas, time: Float, matrix: Matrix) {
        val finished = d.completed
        if (finished != null) {
            // When drawTap returns false, the finished stroke falls back to the general stroke
            // renderer.
            if (!InkRenderer.drawTap(canvas, finished)) strokes.draw(canvas, finished, matrix)
        } else {
            // The live stroke is animated by time, the same as effect-brush Ink marks.
            EffectBrushRenderer.draw(canvas, d.stroke.spec, d.stroke.geometry, d.stroke.brush, time)
        }
    }

    /** A wet stroke followed by its mirror copies. */
    private fun paintWet(
        worldToCanvas: Matrix, d: EffectDraft,
        canvas: android.graphics.Canvas, time: Float,
    ) {
        paintStroke(d, canvas, time, worldToCanvas)
        // Each axis is concatenated on the canvas and prepended to worldToCanvas, mirroring the
        // order used for selected marks.
        d.mirrors.forEach { axis ->
            canvas.save()
            canvas.concat(axis)
            paintStroke(d, canvas, time, Matrix(axis).apply { postConcat(worldToCanvas) })
            canvas.restore()
        }
    }

    /**
     * Opacity 1.0 gives alpha 255. Values outside 0..1 are clamped.
     */
    private fun layerPaint(layer: Layer): Paint {
        val paint = Paint()
        paint.alpha = (layer.opacity * 255).toInt().coerceIn(0, 255)
        applyBlend(paint, layer.blend)
        return paint
    }

    /** Atop marks go through SRC_ATOP so they only paint over content already in the layer. */
    private fun drawMarkAtop(canvas: android.graphics.Canvas, mark: Mark, worldToCanvas: Matrix, motionTime: Float) {
        // Only Ink and Fill marks carry an atop flag, so text is never drawn atop.
        val atop = (mark as? Mark.Ink)?.atop == true || (mark as? Mark.Fill)?.atop == true
        if (!atop) {
            drawMark(canvas, mark, worldToCanvas, motionTime)
            return
        }
        canvas.saveLayer(null, atopPaint)
        drawMark(canvas, mark, worldToCanvas, motionTime)
        canvas.restore()
    }

    /** motionTime drives time-varying brushes; 0 for static renders. */
    fun drawMark(canvas: android.graphics.Canvas, mark: Mark, worldToCanvas: Matrix, motionTime: Float = 0f) {
        // Marks are drawn in world coordinates under whatever transform the canvas already holds.
        // For Ink, the effect brush is tried first, then the tap renderer, then the general stroke
        // renderer.
        when (mark) {
            is Mark.Ink -> if (!EffectBrushRenderer.draw(canvas, BrushCatalog.get(mark.brushId), mark.stroke, motionTime) &&
                !InkRenderer.drawTap(canvas, mark.stroke)) strokes.draw(canvas, mark.stroke, worldToCanvas)

            is Mark.Fill -> {
                canvas.save()
                canvas.translate(mark.x, mark.y)
                // The bitmap is stored at mark.scale; map back to canvas px.
                canvas.scale(1f / mark.scale, 1f / mark.scale)
                canvas.drawBitmap(mark.image, 0f, 0f, fillPaint)
                canvas.restore()
            }

            is Mark.Text -> {
                textPaint.typeface = typeface(mark.font)
                textPaint.textSize = mark.size
                textPaint.color = mark.color
                // lines() splits on any line break. Empty text still yields one empty line.
                val lines = mark.text.lines()
                val lineHeight = mark.size * LINE_SPACING
                canvas.save()
                canvas.translate(mark.x, mark.y)
                canvas.rotate(mark.rotation)
                // Center the block of lines vertically on the mark's origin.
                val first = -lineHeight * lines.size / 2f - textPaint.ascent() + (lineHeight - mark.size) / 2f
                lines.forEachIndexed { i, line -> canvas.drawText(line, 0f, first + i * lineHeight, textPaint) }
                canvas.restore()
            }
        }
    }

    /** Width/height of a text mark. */
    fun textSize(mark: Mark.Text): Pair<Float, Float> {
        // Shares textPaint with drawMark, so the same font and size give matching measurements.
        textPaint.typeface = typeface(mark.font)
        textPaint.textSize = mark.size
        val lines = mark.text.lines()
        // The width is the widest line. The height counts full line slots and ignores rotation.
        // maxOf never sees an empty list, because lines() returns at least one element.
        val width = lines.maxOf { textPaint.measureText(it) }
        return width to (mark.size * LINE_SPACING * lines.size)
    }

    /** Render to a bitmap at [scale]. */
    fun renderBitmap(
        width: Int, height: Int,
        layers: List<Layer>, marks: List<Mark>,
        scale: Float, paper: Int?,
        onlyLayer: Long? = null, raw: Boolean = false, motionTime: Float = 0f,
    ): Bitmap {
        // Width 2048 at scale 0.5 gives 1024 px. Both sides are kept at least 1, because
        // createBitmap rejects zero sizes.
        val bitmap = Bitmap.createBitmap(
            (width * scale).toInt().coerceAtLeast(1),
            (height * scale).toInt().coerceAtLeast(1),
            Bitmap.Config.ARGB_8888,
        )
        val canvas = Canvas(bitmap)
        val matrix = Matrix().apply { setScale(scale, scale) }
        // Selection previews, pixel overrides and wet effects are never included in these renders.
        draw(canvas, width, height, layers, marks, matrix, paper,
            onlyLayer = onlyLayer, raw = raw, motionTime = motionTime)
        return bitmap
    }

    /** Composite the whole stack at one canvas point and return its color. */
    fun pick(
        x: Float, y: Float, width: Int, height: Int,
        layers: List<Layer>, marks: List<Mark>, paper: Int,
    ): Int {
        val bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
        // The translation puts world point (x, y) on pixel (0, 0), so only the 1×1 area starting
        // there is sampled, over the paper.
        val matrix = Matrix().apply { setTranslate(-x, -y) }
        draw(Canvas(bitmap), width, height, layers, marks, matrix, paper)
        val color = bitmap.getPixel(0, 0)
        // The bitmap is freed once its single pixel has been read.
        bitmap.recycle()
        return color
    }

    // PorterDuff fallbacks for pre-API-29.
    private fun applyBlend(paint: Paint, blend: LayerBlend) {
        // From API 29 every blend maps to a BlendMode.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            paint.blendMode = when (blend) {
                LayerBlend.Normal -> BlendMode.SRC_OVER
                LayerBlend.Multiply -> BlendMode.MULTIPLY
                LayerBlend.Screen -> BlendMode.SCREEN
                LayerBlend.Overlay -> BlendMode.OVERLAY
                LayerBlend.Add -> BlendMode.PLUS
                LayerBlend.Darken -> BlendMode.DARKEN
                LayerBlend.Lighten -> BlendMode.LIGHTEN
                LayerBlend.ColorDodge -> BlendMode.COLOR_DODGE
            }
        } else {
            // Before API 29, Normal and ColorDodge get a null xfermode, so both composite with
            // default source-over.
            paint.xfermode = when (blend) {
                LayerBlend.Multiply -> PorterDuffXfermode(PorterDuff.Mode.MULTIPLY)
                LayerBlend.Screen -> PorterDuffXfermode(PorterDuff.Mode.SCREEN)
                LayerBlend.Overlay -> PorterDuffXfermode(PorterDuff.Mode.OVERLAY)
                LayerBlend.Add -> PorterDuffXfermode(PorterDuff.Mode.ADD)
                LayerBlend.Darken -> PorterDuffXfermode(PorterDuff.Mode.DARKEN)
                LayerBlend.Lighten -> PorterDuffXfermode(PorterDuff.Mode.LIGHTEN)
                else -> null
            }
        }
    }
}
