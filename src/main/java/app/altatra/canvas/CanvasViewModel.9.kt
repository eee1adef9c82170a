package app.altatra.canvas

import android.app.Application
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.ink.brush.InputToolType
import androidx.ink.strokes.MutableStrokeInputBatch
import androidx.ink.strokes.Stroke
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.altatra.brushes.BrushCatalog
import app.altatra.brushes.BrushSpec
import app.altatra.designsystem.tr
import app.altatra.doc.DocRenderer
import app.altatra.doc.EffectDraft
import app.altatra.doc.Layer
import app.altatra.doc.Mark
import app.altatra.doc.PixelOverride
import app.altatra.engine.History
import app.altatra.engine.Sfx
import app.altatra.engine.SymmetryMode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CanvasViewModel(application: Application) : AndroidViewModel(application) {
    private val renderer = DocRenderer(application)
    private val layers = mutableStateListOf(Layer(id = 1, name = tr("Sketch")))
    val history = History<Mark>()
    /** Frame ids in timeline order. */
    private val frames = mutableStateListOf(0L)
    /** Sound cue per timeline position; a position without an entry is silent. */
    private val cues = mutableStateMapOf<Long, Sfx>()
    val pendingEffects = mutableStateListOf<EffectDraft>()
    private val effectJobs = LinkedHashMap<EffectDraft, Job>()
    // Source pixels captured when an adjustment opens; the preview rebuilds from these.
    private var adjustSource: IntArray? = null
    private var adjustJob: Job? = null

    fun toggleClip(id: Long) = updateLayer(id) { it.copy(clipped = !it.clipped) }
    fun toggleAlphaLock(id: Long) = updateLayer(id) { it.copy(alphaLocked = !it.alphaLocked) }

    /**
     * Place a photo on a new layer named "Photo": aspect-fit it (90% of the limiting
     * side) onto a transparent doc-size bitmap (at most 4096px) and add it as a
     * [Mark.Fill].
     */
    fun importPhoto(photo: android.graphics.Bitmap) {
        val fill = 0.9f
        // The scale caps the longer doc side at 4096px, e.g. a 8192x4096 doc gives s = 0.5 and a
        // 4096x2048 overlay; smaller docs keep s = 1.
        val s = minOf(1f, 4096f / maxOf(meta.width, meta.height))
        val pw = (meta.width * s).toInt(); val ph = (meta.height * s).toInt()
        val overlay = android.graphics.Bitmap.createBitmap(pw, ph, android.graphics.Bitmap.Config.ARGB_8888)
        // Uses the tighter of the two ratios so the photo fits inside both sides, then shrinks it
        // to 90% so a margin remains.
        val f = minOf(pw.toFloat() / photo.width, ph.toFloat() / photo.height) * fill
        val dw = photo.width * f; val dh = photo.height * f
        val dst = android.graphics.RectF(
            (pw - dw) / 2f, (ph - dh) / 2f, (pw + dw) / 2f, (ph + dh) / 2f,
        )
        android.graphics.Canvas(overlay).drawBitmap(photo, null, dst, android.graphics.Paint(android.graphics.Paint.FILTER_BITMAP_FLAG))
        addLayer(); updateLayer(activeLayerId) { it.copy(name = "Photo") }
        // The overlay scale s goes with the fill so the bitmap can be stretched back to doc size.
        edit { history.add(listOf(Mark.Fill(activeLayerId, overlay, s, newMarkFrame()))) }
    }

    /**
     * Open an adjustment over the active layer: render its raster (at most 4096px) as
     * [pixelOverride] and keep its pixels in [adjustSource] for the preview to rebuild from.
     */
    fun startAdjust(kind: AdjustKind) {
        cancelAdjust()
        val layerId = activeLayerId
        // Same 4096px cap as importPhoto, so the baked Fill and an imported photo share one scale
        // rule.
        val s = minOf(1f, 4096f / maxOf(meta.width, meta.height))
        val raster = renderer.renderBitmap(
            meta.width, meta.height, layers.toList(), frameMarks(),
            s, null, layerId, true,
        )
        val px = IntArray(raster.width * raster.height)
        raster.getPixels(px, 0, raster.width, 0, 0, raster.width, raster.height)
        adjustSource = px
        pixelOverride = PixelOverride(layerId, raster, s)
        adjust = Adjust(kind)
        previewAdjust()
    }

    fun updateAdjust(change: (Adjust) -> Adjust) {
        adjust = adjust?.let(change)
        previewAdjust()
    }

    /** Re-render the adjusted pixels into the override bitmap; a newer preview cancels an older one. */
    private fun previewAdjust() {
        val ad = adjust ?: return
        val src = adjustSource ?: return
        val po = pixelOverride ?: return
        adjustJob?.cancel()
        adjustJob = viewModelScope.launch {
            val out = withContext(Dispatchers.Default) { renderer.previewAdjust(ad, src) }
            // The result is written into the existing override bitmap, so po.bitmap must keep the
            // size of adjustSource; revision++ makes the canvas redraw it.
            po.bitmap.setPixels(out, 0, po.bitmap.width, 0, 0, po.bitmap.width, po.bitmap.height)
            revision++
        }
    }

    /**
     * Bake the adjusted raster into the layer once the preview finishes: the layer's
     * marks visible in this frame are replaced by one [Mark.Fill].
     */
    fun applyAdjust() {
        val po = pixelOverride ?: return
        viewModelScope.launch {
            // Apply waits for the last preview so the baked bitmap holds the final adjusted
            // pixels, not a half-written or stale one.
            adjustJob?.join()
            pixelOverride = null; adjust = null; adjustSource = null
            val fill = Mark.Fill(po.layerId, po.bitmap, po.scale, newMarkFrame())
            // Remove and add run in one batch so a single undo restores the layer's original marks
            // in this frame.
            edit { history.batch { removeWhere { m -> m.layerId == po.layerId && m.visibleIn(currentFrame) }; add(listOf(fill)) } }
        }
    }

    fun cancelAdjust() {
        adjustJob?.cancel()
        // The override is cleared only while an adjustment is open, so an override set by anything
        // else survives a stray cancel.
        if (adjust != null) pixelOverride = null
        adjust = null; adjustSource = null
    }

    /**
     * Draws every catalog brush once into the active layer, each on its own row, as a
     * single undoable edit, at each brush's default size.
     */
    fun drawBrushTest() {
        val n = BrushCatalog.all.size
        // n + 1 divisions leave a row's gap above the first and below the last brush; brush i sits
        // at rowH * (i + 1).
        val rowH = meta.height / (n + 1f)
        val all = buildList {
            BrushCatalog.all.forEachIndexed { i, spec ->
                val y = rowH * (i + 1)
                // Sampled paths as plain (x, y, pressure) triples.
                val armPts: List<Triple<Float, Float, Float>> =
                    (0..60).map { i2 ->
                        val t = i2 / 60f
                        val x = meta.width * (0.04f + 0.30f * t)
                        // The sign flips every 10 samples and the offset ramps from 0 to 0.9 of a
                        // quarter row, giving a sawtooth zigzag.
                        val wob = if (i2 / 10 % 2 == 0) -1 else 1
                        val yy = y + wob * rowH * 0.25f * (i2 % 10) / 10f
                        Triple(x, yy, 0.2f + 0.8f * t)
                    }
                val loopPts: List<Triple<Float, Float, Float>> =
                    (0..30).map { i2 ->
                        val t = i2 / 30f
                        Triple(meta.width * 0.50f, y - rowH * 0.35f + rowH * 0.70f * t, 0.8f)
                    }
                val dotPts: List<Triple<Float, Float, Float>> =
                    (0..12).map { i2 ->
                        val t = i2 / 12f
                        Triple(meta.width * (0.60f + 0.35f * t), y, 1f)
                    }
                add(brushStroke(spec, armPts, 10))
                add(brushStroke(spec, loopPts, 10))
                add(brushStroke(spec, dotPts, 4))
            }
        }
        // shapeOriginals is cleared in the same edit so the new strokes are not treated as part of
        // a prior shape.
        if (all.isNotEmpty()) edit { history.add(all); shapeOriginals = emptyMap() }
    }

    private fun brushStroke(spec: BrushSpec, pts: List<Triple<Float, Float, Float>>, tMs: Long): Mark.Ink {
        val batch = MutableStrokeInputBatch()
        for ((i, pt) in pts.withIndex()) {
            val (x, y, p) = pt
            // Timestamps step by tMs per sample, e.g. 61 samples at 10 ms give a 600 ms stroke.
            batch.add(InputToolType.STYLUS, x, y, i * tMs, pressure = p)
        }
        // Dark ink at the preset's default size, scaled to the document.
        return Mark.Ink(activeLayerId, spec.id, Stroke(spec.brush(0xFF1E1846.toInt(), spec.defaultSize * sizeScale), batch), currentFrame)
    }

    /** Load a sample animation: 60 frames at 12 fps, its marks and its sound cues. */
    fun loadSampleAnimation(kind: String) {
        if (kind == "rocket") meta = meta.copy(paper = 0xFF1A1442.toInt())
        animationMode = true; fps = 12
        // Frame ids 0..59 replace the old timeline; at 12 fps this plays for 5 seconds.
        frames.clear(); frames.addAll((0L until 60L).toList()); currentFrame = 0L
        edit { history.add(SampleAnimations.build(kind, meta.width, meta.height, activeLayerId)) }
        // Cues are added over existing entries, so positions not listed by the sample keep their
        // old sound.
        for ((pos, note) in SampleAnimations.cues(kind)) cues[pos.toLong()] = note
    }

    /** Cycle to the next symmetry mode. */
    fun cycleSymmetry() { symmetry = SymmetryMode.entries[(symmetry.ordinal + 1) % SymmetryMode.entries.size] }

    fun setPaper(argb: Int) { meta = meta.copy(paper = argb); revision++; changed() }

    fun undo() {
        cancelLasso(); cancelEffectStroke()
        // A draft still in effectJobs is still rendering, so undo leaves it alone and falls
        // through to history.undo().
        val draft = pendingEffects.lastOrNull()?.takeIf { it !in effectJobs }
        if (draft != null) {
            pendingEffects.remove(draft)
            // This error belongs to the dropped draft, so it is cleared with it; other save errors
            // stay.
            if (saveError?.startsWith("Couldn't finish this stroke") == true) saveError = null
            return
        }
        edit { history.undo() }
    }
    fun redo() { cancelLasso(); cancelEffectStroke(); edit { history.redo() } }

    fun selectLayer(id: Long) { cancelLasso(); commitSelection(); activeLayerId = id }

    /** New layer above the active one; becomes active. */
    fun addLayer() {
        cancelLasso(); commitSelection()
        // New ids are max + 1, so ids stay unique even after layers are removed, as long as the
        // largest id is still present.
        val id = (layers.maxOfOrNull { it.id } ?: 0L) + 1
        // If the active id is not found, indexOfFirst gives -1 and the new layer goes to the
        // bottom at index 0.
        val index = layers.indexOfFirst { it.id == activeLayerId } + 1
        layers.add(index.coerceIn(0, layers.size), Layer(id, tr("Layer $id")))
        activeLayerId = id; changed()
    }

    /** Duplicate [id] directly above itself with copies of its marks; the copy becomes active. */
    fun duplicateLayer(id: Long) {
        cancelLasso(); commitSelection()
        val src = layers.firstOrNull { it.id == id } ?: return
        val newId = (layers.maxOfOrNull { it.id } ?: 0L) + 1
        layers.add(layers.indexOf(src) + 1, src.copy(id = newId, name = tr("Copy of ${src.name}")))
        activeLayerId = newId
        val content = history.current.filter { it.layerId == id }.map { it.onLayer(newId) }
        // With no marks to copy there is no history entry, so the layer change is signalled by
        // hand.
        if (content.isNotEmpty()) edit { history.add(content) } else { revision++; changed() }
    }

    /** Merge [id] down onto the layer below: its marks move to the lower layer and the layer is removed. */
    fun mergeDown(id: Long) {
        val index = layers.indexOfFirst { it.id == id }
        // The bottom layer (index 0) and an unknown id (-1) have nothing below and are ignored.
        if (index <= 0) return
        val below = layers[index - 1].id
        val adopted = history.current.filter { it.layerId == id }
            .associateWith { it.onLayer(below) }
        // Marks keep their place in history but change layer; the layer removal is not recorded in
        // history.
        if (adopted.isNotEmpty()) history.replace(adopted)
        layers.removeAt(index)
        activeLayerId = below; revision++; changed()
    }

}
