package app.altatra.canvas

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.ink.brush.InputToolType
import androidx.ink.strokes.MutableStrokeInputBatch
import androidx.ink.strokes.Stroke
import androidx.ink.strokes.StrokeInput
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.altatra.brushes.BrushCatalog
import app.altatra.doc.DocRenderer
import app.altatra.doc.Layer
import app.altatra.doc.Mark
import app.altatra.doc.PixelOverride
import app.altatra.engine.CanvasBounds
import app.altatra.engine.Geometry
import app.altatra.engine.History
import app.altatra.engine.PixelBrush
import app.altatra.engine.Pt
import app.altatra.engine.ShapeFit
import app.altatra.engine.ShapeKind
import java.util.concurrent.CancellationException
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CanvasViewModel(application: Application) : AndroidViewModel(application) {

    private var canvasEditJob: Job? = null

    private val layers = mutableStateListOf<Layer>()
    val history = History<Mark>()
    private val renderer = DocRenderer()
    // Raster brush over the active layer; its result is committed as a Mark.Fill on finish.
    private var pixelBrush: app.altatra.engine.PixelBrush? = null
    // Pixel backing for pixelBrush, copied into pixelOverride's bitmap by flushPixels.
    private var pixelPixels: IntArray? = null
    private var pixelLast: Pt? = null
    // The tool selected when the raster edit began; dab and dabRadius use it, so changing
    // `tool` mid-stroke does not change the running edit.
    private var pixelTool: Tool = Tool.Eraser

    /** Tap-to-fill at a screen point on the active layer. */
    fun fillAt(screenX: Float, screenY: Float) {
        // When deferEffectEdit takes the call, it returns true and this call stops here.
        if (deferEffectEdit { fillAt(screenX, screenY) }) return
        val (wx, wy) = viewport.toWorld(screenX, screenY)
        if (!CanvasBounds.contains(wx, wy, meta.width, meta.height)) return
        if (busy || !nativeRasterAllowed()) return
        // Snapshot every input before launching, compute the fill off the main thread, then
        // commit it on the main thread as an undoable Mark.Fill on the active layer.
        val inLayers = layers.toList()
        val marks = frameMarks()
        val layerId = activeLayerId
        // The floor of 1 keeps a fill at zero opacity from being fully transparent, and the
        // ceiling of 255 caps opacities above 1.
        val alpha = (255f * opacity).toInt().coerceIn(1, 255)
        // Keeps the RGB of `color` and replaces its alpha with the opacity. For example, opacity
        // 0.5 gives alpha 127 (0x7F) over the same RGB.
        val fillColor = (color and 0x00FFFFFF) or (alpha shl 24)
        val frame = newMarkFrame()
        val atop = activeAlphaLocked
        busy = true
        canvasEditJob = viewModelScope.launch {
            try {
                val mark: Mark.Fill = withContext(Dispatchers.Default) {
                    computeFillMark(inLayers, marks, wx, wy, fillColor, layerId, frame, atop)
                }
                edit { history.add(listOf(mark)) }
            } catch (_: OutOfMemoryError) {
                setCanvasNotice("Not enough memory for a full-resolution edit. Your drawing is unchanged. Try a smaller canvas or reopen Cyrink.")
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                setCanvasNotice("Could not finish this canvas edit. Your drawing is unchanged.")
            } finally {
                // Runs on every exit path, so a failed or cancelled fill never leaves the canvas
                // locked.
                busy = false
            }
        }
    }

    /** Cancel gestures that started as single-pointer drags. */
    fun cancelSingleDrags() {
        cancelWholeErase()
        cancelEffectStroke()
        cancelInkGesture()
        shapeDraft = null
        cancelLasso()
    }

    /**
     * Convert a stroke's polyline into its fitted shape outline, keeping its color and size.
     * Returns null when no shape fits.
     */
    internal fun snapped(stroke: Stroke, brushId: String): Stroke? {
        val input = StrokeInput()
        // The shared StrokeInput is overwritten on each populate, so only its x and y are copied
        // out.
        val inp = (0 until stroke.inputs.size).map { i ->
            stroke.inputs.populate(i, input)
            Pt(input.x, input.y)
        }
        val fit = ShapeFit.fit(inp) ?: return null
        val outline = fit.outline
        val b = MutableStrokeInputBatch()
        outline.forEachIndexed { i, p ->
            b.add(InputToolType.STYLUS, p.x, p.y, 8L * i, pressure = 0.85f)
        }
        return Stroke(
            BrushCatalog.get(brushId).restoreBrush(stroke.brush.colorIntArgb, stroke.brush.size, -1),
            b,
        )
    }

    val isPixelTool get() =
        tool == Tool.Smudge || tool == Tool.Blur || (tool == Tool.Eraser && softEraser)

    /** Begin a continuous raster edit and bake the first dab. */
    fun pixelBegin(screen: Offset2) {
        if (deferEffectEdit { pixelBegin(screen) }) return
        if (!isOnPage(screen.x, screen.y) || busy || !nativeRasterAllowed(12L)) return
        try {
            val layerId = activeLayerId
            val bmp = renderer.renderBitmap(
                meta.width, meta.height, layers.toList(), frameMarks(), 1f, null,
                layerId, true,
            )
            // pixelBrush edits this array, not the bitmap. flushPixels copies changed regions
            // back.
            val pixels = IntArray(bmp.width * bmp.height)
            bmp.getPixels(pixels, 0, bmp.width, 0, 0, bmp.width, bmp.height)
            pixelPixels = pixels
            pixelBrush = app.altatra.engine.PixelBrush(pixels, bmp.width, bmp.height)
            pixelOverride = PixelOverride(layerId, bmp, 1f)
            pixelTool = tool
            val pt = rasterPt(screen, 1f)
            pixelLast = pt
            dab(pt.x, pt.y)
            flushPixels(pt, pt)
        } catch (_: OutOfMemoryError) {
            // Undoes any partial setup, so a later pixelMove finds no override and does nothing.
            pixelOverride = null
            pixelPixels = null
            pixelBrush = null
            pixelLast = null
            setCanvasNotice("Not enough memory for a full-resolution edit. Your drawing is unchanged. Try a smaller canvas or reopen Cyrink.")
        }
    }

    /** Continue the raster edit, dabbing along the segment from the last point. */
    fun pixelMove(screen: Offset2) {
        if (deferEffectEdit { pixelMove(screen) }) return
        val ov = pixelOverride ?: return
        val last = pixelLast ?: return
        val pt = rasterPt(screen, ov.scale)
        val r = dabRadius(ov.scale)
        // The bounds are widened by the radius so dabs centred just off the bitmap still paint
        // their visible edge.
        val clipped = CanvasBounds.segment(last, pt, -r, -r, ov.bitmap.width + r, ov.bitmap.height + r)
        // The whole segment lies outside the padded bounds, so nothing is dabbed. The last point
        // still advances so the next move starts from here, and the smudge is dropped because the
        // stroke left the page.
        if (clipped == null) { pixelBrush?.resetSmudge(); pixelLast = pt; return }
        val (a, b) = clipped
        // Reset the smudge when clipping moved the segment's start; continuous in-bounds
        // moves keep it across calls.
        if (a != last) pixelBrush?.resetSmudge()
        // Dabs are spaced at 12% of the radius. For example, r = 10 places a dab every 1.2 px
        // along the segment.
        for ((sx, sy) in app.altatra.engine.PixelBrush.steps(a.x, a.y, b.x, b.y, r * 0.12f)) dab(sx, sy)
        flushPixels(a, b)
        // The segment's end was clipped, but the next move starts from the unclipped point, so the
        // smudge carried to b must not continue from there.
        if (b != pt) pixelBrush?.resetSmudge()
        pixelLast = pt
    }

    /** End the raster edit: commit the baked bitmap as one undoable edit. */
    fun pixelEnd() {
        if (deferEffectEdit { pixelEnd() }) return
        val ov = pixelOverride ?: return
        // The raster state is cleared before committing, so any further pixelMove or pixelEnd
        // returns early.
        pixelOverride = null
        pixelPixels = null
        pixelBrush = null
        pixelLast = null
        val mark = Mark.Fill(ov.layerId, ov.bitmap, ov.scale, newMarkFrame())
        edit {
            // Replace the layer's marks visible in the current frame with the baked result.
            history.batch {
                removeWhere { m -> m.layerId == ov.layerId && m.visibleIn(currentFrame) }
                add(listOf(mark))
            }
        }
    }

    private fun dab(x: Float, y: Float) {
        val brush = pixelBrush ?: return
        // This relies on pixelOverride being set whenever pixelBrush is. pixelBegin, pixelEnd and
        // the out-of-memory path set and clear them together.
        val r = dabRadius(pixelOverride!!.scale)
        when (pixelTool) {
            Tool.Smudge -> brush.smudge(x, y, r, pixelStrength * 0.6f + 0.35f)
            Tool.Blur -> brush.blur(x, y, r, pixelStrength * 0.6f + 0.25f)
            else -> brush.erase(x, y, r, pixelStrength * 0.4f + 0.08f)
        }
    }

    /**
     * The radius never drops below 2 px, however small the size, scale or zoom.
     */
    private fun dabRadius(s: Float) =
        max(2f, (if (pixelTool == Tool.Eraser) eraserSize else size) * sizeScale * s * 0.6f)

    private fun flushPixels(a: Pt, b: Pt) {
        val ov = pixelOverride ?: return
        val pix = pixelPixels ?: return
        // The extra 2 px covers the truncation from toInt, so the dab edges fall inside the
        // uploaded rectangle.
        val pad = dabRadius(ov.scale).toInt() + 2
        val bw = ov.bitmap.width
        val bh = ov.bitmap.height
        // Each edge is clamped into the bitmap, so the width and height passed below are at least
        // 1 and never run past the array.
        val left = (minOf(a.x, b.x).toInt() - pad).coerceIn(0, bw - 1)
        val top = (minOf(a.y, b.y).toInt() - pad).coerceIn(0, bh - 1)
        val right = (maxOf(a.x, b.x).toInt() + pad).coerceIn(0, bw - 1)
        val bottom = (maxOf(a.y, b.y).toInt() + pad).coerceIn(0, bh - 1)
        // Upload only the padded rectangle covering the segment.
        ov.bitmap.setPixels(pix, top * bw + left, bw, left, top, right - left + 1, bottom - top + 1)
        pixelTick++
    }

    /** World point of a screen point, scaled into raster-pixel space. */
    private fun rasterPt(screen: Offset2, scale: Float) =
        worldPt(screen).let { Pt(it.x * scale, it.y * scale) }

    fun shapeDrag(startScreen: Offset2, currentScreen: Offset2) {
        val a = worldPt(startScreen)
        val b = worldPt(currentScreen)
        val end = when (shapeKind) {
            ShapeKind.Line -> Geometry.snapAngle(a, b)
            else -> Geometry.snapSquare(a, b)
        }
        shapeDraft = a to end
    }

    fun commitShape() {
        val draft = shapeDraft ?: return
        shapeDraft = null
        val (a, b) = draft
        // Drags shorter than 4 world units are dropped instead of committing a degenerate shape.
        if (Geometry.distance(a, b) < 4f) return
        val pts = Geometry.shape(shapeKind, a, b)
        val batch = MutableStrokeInputBatch()
        pts.forEachIndexed { i, p ->
            batch.add(InputToolType.STYLUS, p.x, p.y, 8L * i, pressure = 0.85f)
        }
        val brush = brushSpec.brush(color, size * sizeScale, opacity, stabilizer)
        commitStrokes(listOf(Stroke(brush, batch)), false)
    }

    // --- Text tool ----------------------------------------------------------------

    /** Remember the world point to place the next text at. */
    fun requestText(screenX: Float, screenY: Float) {
        textRequest = worldPt(Offset2(screenX, screenY))
    }

    fun addText(text: String) {
        val at = textRequest ?: return
        // The request is consumed even when the text is blank, so cancelled input does not leave a
        // pending placement.
        textRequest = null
        if (text.isBlank()) return
        // Text size is 6% of the canvas's longer side. For example, a 2000×1500 canvas gives 120
        // px.
        val sizePx = max(meta.width, meta.height) * 0.06f
        val mark = Mark.Text(
            activeLayerId, text.trim(), at.x, at.y, sizePx,
            -toDegrees(viewport.rotation), color, textFont, newMarkFrame(),
        )
        edit { history.add(listOf(mark)) }
    }

    var showStickers by mutableStateOf(false)
}
