package app.altatra.canvas

import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.altatra.brushes.BrushSpec
import app.altatra.doc.EffectDraft
import app.altatra.doc.Layer
import app.altatra.doc.Mark
import app.altatra.doc.PaintMode
import app.altatra.doc.ProjectKind
import app.altatra.engine.CanvasBounds
import app.altatra.engine.History
import app.altatra.engine.LoopMode
import app.altatra.engine.Sfx
import app.altatra.engine.SymmetryMode
import app.altatra.engine.Viewport
import java.lang.ref.WeakReference
import java.util.Collections
import java.util.IdentityHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class CanvasViewModel(application: Application) : AndroidViewModel(application) {

    private var loaded = false

    val layers: SnapshotStateList<Layer> = mutableStateListOf(Layer(id = 1, name = "Layer 1"))
    val history = History<Mark>()

    private val workspacePrefs = application.getSharedPreferences("workspace", Context.MODE_PRIVATE)

    fun setWorkspaceAccent(value: Int) {
        // Accent indices outside 0 to 3 are clamped before being saved.
        accentState = value.coerceIn(0, 3)
        workspacePrefs.edit().putInt("accent", accentState).apply()
    }

    private var toolState by mutableStateOf(Tool.Brush)

    var tool: Tool
        get() = toolState
        set(value) {
            // Switching tools drops any in-progress erase, effect stroke or lasso, and commits
            // the selection unless the new tool is the lasso.
            cancelWholeErase(); cancelEffectStroke(); cancelLasso()
            if (value != Tool.Lasso) commitSelection()
            toolState = value
        }

    var brushSpec: BrushSpec by mutableStateOf(BrushRegistry.default)
        private set

    var color by mutableIntStateOf(0xFF1B1B1B.toInt())
        private set

    var size by mutableFloatStateOf(14f)

    var opacity by mutableFloatStateOf(1f)

    var eraserSize by mutableFloatStateOf(40f)

    val recentColors: SnapshotStateList<Int> = mutableStateListOf()

    var viewport by mutableStateOf(Viewport())
        private set

    private var stylusState by mutableStateOf(workspacePrefs.getBoolean("pen_only", false))

    /** Pen-only mode, saved as a workspace preference. */
    var stylusMode: Boolean
        get() = stylusState
        set(value) { stylusState = value; workspacePrefs.edit().putBoolean("pen_only", value).apply() }

    var symmetry by mutableStateOf(SymmetryMode.None)

    var layersCollapsed by mutableStateOf(true)

    private var animationState by mutableStateOf(false)

    /** Turning animation on also marks the project as an animation. */
    var animationMode: Boolean
        get() = animationState
        set(value) {
            animationState = value
            // Only turning the mode on changes the project kind; turning it off leaves the project
            // as an animation.
            if (value && meta.kind != ProjectKind.Animation) {
                meta = meta.copy(kind = ProjectKind.Animation)
                // Before loading finishes, the kind change is not reported as an edit, so
                // restoring a project does not mark it changed.
                if (loaded) changed()
            }
        }
    var paintMode: PaintMode
        get() = meta.paintMode
        set(value) {
            // The mode cannot change during a stroke, while busy, or while effects are still
            // pending, since those were started under the old mode.
            if (stroking || busy || pendingEffects.isNotEmpty()) return
            if (meta.paintMode == value) return
            meta = meta.copy(paintMode = value)
            // Switching to pixel paint also turns on the soft eraser.
            if (value == PaintMode.Pixel) softEraser = true
            changed()
        }

    var canvasNotice by mutableStateOf<String?>(null)

    fun dismissCanvasNotice() { canvasNotice = null }

    fun isOnPage(screenX: Float, screenY: Float): Boolean {
        val (x, y) = viewport.toWorld(screenX, screenY)
        return CanvasBounds.contains(x, y, meta.width, meta.height)
    }

    fun canStartPaint(screenX: Float, screenY: Float): Boolean {
        val (x, y) = viewport.toWorld(screenX, screenY)
        // The margin is one and a half brush widths, but never less than 24 dp on screen converted
        // to world units, so small brushes still get a usable grab area past the page edge.
        val marginDp = (size * sizeScale * 1.5f).coerceAtLeast(
            getApplication<Application>().resources.displayMetrics.density * 24f / viewport.scale
        )
        // Non-finite coordinates, as from a degenerate viewport, never start a stroke.
        return x.isFinite() && y.isFinite() && x >= -marginDp && y >= -marginDp &&
            x < meta.width + marginDp && y < meta.height + marginDp
    }

    internal val pixelPaintImages = mutableListOf<WeakReference<Bitmap>>()

    private val pendingEffects: SnapshotStateList<EffectDraft> = mutableStateListOf()

    private fun pixelPaintAllowed(): Boolean {
        // Two raster effects still finishing is the limit; a third stroke waits rather than
        // queueing more full-size work.
        if (pendingEffects.count { it.raster } >= 2) {
            canvasNotice = "Finishing pixel paint. Please wait a moment before the next stroke."
            return false
        }
        // Entries whose bitmap has been collected are pruned here, so the list does not grow
        // without bound.
        pixelPaintImages.removeAll { it.get() == null }
        // An identity set, so a bitmap that is both tracked and held by a fill mark is counted
        // once, whatever its equals does.
        val allocated = Collections.newSetFromMap(IdentityHashMap<Bitmap, Boolean>())
        pixelPaintImages.mapNotNull { it.get() }.forEach(allocated::add)
        // Fill marks hold bitmaps of their own.
        history.current.filterIsInstance<Mark.Fill>().forEach { allocated += it.image }
        val persisted = allocated.sumOf { it.allocationByteCount.toLong() }
        val liveBitmap = meta.width.toLong() * meta.height * 4L
        val residentEstimate = persisted +
            liveBitmap * (pendingEffects.count { it.raster } + 1L)
        // The estimate counts every live pixel-paint bitmap and fill image once, plus one full
        // canvas at 4 bytes per pixel for the live layer and one more per pending raster effect.
        // For a 2000x1500 canvas with one pending effect that is 12 MB times 2 on top of the
        // persisted bytes, checked against half the heap limit.
        if (residentEstimate > Runtime.getRuntime().maxMemory() / 2L) {
            canvasNotice = "Pixel paint is at this device’s memory limit. Save your drawing, then switch to Vector to continue. Your existing paint is unchanged."
            return false
        }
        return nativeRasterAllowed()
    }

    /** Whether the heap can hold one full-resolution edit plus a fixed headroom. */
    private fun nativeRasterAllowed(bytesPerPixel: Long = 18L): Boolean {
        val runtime = Runtime.getRuntime()
        // Available heap is the limit minus what is in use now, not the free part of the
        // already-grown heap.
        val availableJvm = runtime.maxMemory() - (runtime.totalMemory() - runtime.freeMemory())
        // For a 2000x1500 canvas at 18 bytes per pixel this is 54 MB plus the fixed 32 MB
        // headroom, 86 MB in all.
        val needed = meta.width.toLong() * meta.height * bytesPerPixel + 32L * 1024L * 1024L
        if (needed > availableJvm) {
            canvasNotice = "Not enough memory for a full-resolution edit. Your drawing is unchanged. Try a smaller canvas or reopen Cyrink."
            return false
        }
        return true
    }

    /** Ordered frame ids. */
    val frames: SnapshotStateList<Long> = mutableStateListOf(1L)
    /** Id of the frame being drawn on. */
    var currentFrame by mutableStateOf(1L); private set
    private var fpsState by mutableIntStateOf(12)
    var fps: Int
        get() = fpsState
        set(value) { val v = value.coerceIn(1, 60); if (v != fpsState) { fpsState = v; changed() } }
    var onionSkin by mutableStateOf(false)
    var onionBefore by mutableIntStateOf(1)
    var onionAfter by mutableIntStateOf(1)
    var onionOpacity by mutableFloatStateOf(0.4f)
    val holds: SnapshotStateMap<Long, Int> = mutableStateMapOf()
    var loopMode by mutableStateOf(LoopMode.Forward)
    var timelineCollapsed by mutableStateOf(false)
    val cues: SnapshotStateMap<Long, Sfx> = mutableStateMapOf()

    internal var musicPcm: ShortArray? = null
    var musicName by mutableStateOf<String?>(null)
    private var musicVolumeState by mutableFloatStateOf(1f)
    var musicVolume: Float
        get() = musicVolumeState
        set(value) {
            val v = value.coerceIn(0f, 1f)
            // Equal values do not mark the drawing as changed.
            if (v == musicVolumeState) return
            musicVolumeState = v
            changed()
        }

    /** Beat positions in seconds from the start of the clip, ascending. */
    var beats by mutableStateOf<List<Float>>(emptyList()); internal set

    /** Detects the beats of the loaded clip in the background. */
    internal fun findBeats() {
        val pcm = musicPcm
        if (pcm == null) { beats = emptyList(); return }
        // The clip captured above is what is analysed, so a later change to musicPcm does not
        // alter this run.
        viewModelScope.launch(Dispatchers.Default) { beats = findOnsets(pcm) }
    }

    /** Ids of the frames in the playback sequence that fall on a beat. */
    fun beatFrames(): Set<Long> {
        // With no beats the sequence is never built.
        if (beats.isEmpty()) return emptySet()
        val sequence = playbackSequence()
        // Duration in seconds of one pass through the sequence, with holds and loop mode as the
        // sequence applies them.
        val duration = sequence.size / fps.toFloat()
        return beats.asSequence()
            .takeWhile { it < duration }
            .mapNotNull { sequence.getOrNull(Math.rint((it * fps).toDouble()).toFloat().toInt() % sequence.size) }
            .toSet()
    }

    private val soundLazy = lazy { SoundPreview(getApplication<Application>()) }
    /** Lazily created preview player. */
    val sound: SoundPreview get() = soundLazy.value

    /** The most recently deleted frame. */
    class DeletedFrame(val index: Int, val id: Long, val marks: List<Mark>, val hold: Int, val cue: app.altatra.engine.Sfx?)
    var deletedFrame by mutableStateOf<DeletedFrame?>(null)
        private set

    /** An ongoing whole-mark erase and the marks it has hit so far. */
    private class WholeErase(val layer: Long, val frame: Long, val half: Float) {
        var cancelled = false
        var hits by mutableStateOf<Set<Mark>>(emptySet())
    }

    private val eraseSessions: SnapshotStateList<WholeErase> = mutableStateListOf()

    /** Frame shown instead of the current frame, if any. */
    var playFrame by mutableStateOf<Long?>(null)

    val displayFrame: Long get() = playFrame ?: currentFrame

    /** Marks visible in a frame, without those hit by an ongoing whole erase. */
    fun frameMarks(frame: Long = displayFrame): List<Mark> =
        history.current.filter { mark -> mark.visibleIn(frame) && eraseSessions.none { mark in it.hits } }

    /** The frame a newly drawn mark belongs to; -1 when the active layer spans all frames. */
    private fun newMarkFrame(): Long = layers.firstOrNull { it.id == activeLayerId }
        ?.takeIf { it.allFrames }?.let { -1L } ?: currentFrame

    var stabilizer by mutableIntStateOf(0)
    var snapArmed by mutableStateOf(false)

    private var recognizeOnLiftState by mutableStateOf(true)

    /** Whether strokes are recognized when the pen lifts; saved as a workspace preference. */
    var recognizeOnLift: Boolean
        get() = recognizeOnLiftState
        set(value) { recognizeOnLiftState = value; workspacePrefs.edit().putBoolean("recognize-on-lift", value).apply() }

    /** The ink settings for a new gesture. */
    private fun inkContext() = InkGesture(
        layer = activeLayerId, frame = newMarkFrame(), brush = brushSpec.id,
        symmetry = symmetry, angleLock = activeAlphaLocked, stabilizer = stabilizer,
        recognized = recognizeOnLift && paintMode == PaintMode.Vector,
        rasterTarget = paintMode == PaintMode.Pixel,
    )

}
