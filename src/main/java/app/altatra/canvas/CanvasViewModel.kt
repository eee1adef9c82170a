package app.altatra.canvas

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.core.content.FileProvider
import androidx.core.content.res.ResourcesCompat
import androidx.ink.brush.Brush
import androidx.ink.brush.InputToolType
import androidx.ink.geometry.Box
import androidx.ink.geometry.ImmutableBox
import androidx.ink.geometry.ImmutableVec
import androidx.ink.strokes.MutableStrokeInputBatch
import androidx.ink.strokes.Stroke
import androidx.ink.strokes.StrokeInput
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.altatra.DebugFaults
import app.altatra.Persistence
import app.altatra.brushes.BrushCatalog
import app.altatra.brushes.BrushSpec
import app.altatra.brushes.WetEffectStroke
import app.altatra.designsystem.R
import app.altatra.designsystem.tr
import app.altatra.doc.CanvasPreset
import app.altatra.doc.DocRenderer
import app.altatra.doc.DocSnapshot
import app.altatra.doc.DrawingMeta
import app.altatra.doc.DrawingStore
import app.altatra.doc.EffectDraft
import app.altatra.doc.Layer
import app.altatra.doc.LayerBlend
import app.altatra.doc.Mark
import app.altatra.doc.PaintMode
import app.altatra.doc.PixelOverride
import app.altatra.doc.PixelPatch
import app.altatra.doc.ProjectKind
import app.altatra.doc.TextFont
import app.altatra.doc.mapped
import app.altatra.engine.CanvasBounds
import app.altatra.engine.Easing
import app.altatra.engine.ExportFile
import app.altatra.engine.Geometry
import app.altatra.engine.History
import app.altatra.engine.LoopMode
import app.altatra.engine.PixelBrush
import app.altatra.engine.Playback
import app.altatra.engine.Pt
import app.altatra.engine.Sfx
import app.altatra.engine.ShapeFit
import app.altatra.engine.ShapeKind
import app.altatra.engine.Similarity
import app.altatra.engine.SymmetryMode
import app.altatra.engine.Viewport
import app.altatra.export.AnimationExporter
import app.altatra.export.AudioCodec
import app.altatra.export.TimelapseExporter
import app.altatra.learn.Lesson
import java.io.File
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.Collections
import java.util.IdentityHashMap
import java.util.LinkedHashMap
import java.util.UUID
import java.util.WeakHashMap
import java.util.concurrent.CancellationException
import kotlin.collections.ArrayDeque
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Editor state for the drawing canvas: the document and its layers, tools and brushes,
 * animation frames and sound, selection and workspace settings.
 *
 * Being an AndroidViewModel, it keeps the application context and survives configuration changes.
 */
class CanvasViewModel(app: Application) : AndroidViewModel(app) {

    // Settings of the ink gesture being drawn.
    private data class InkGesture(
        val layer: Long,
        val frame: Long,
        val brushId: String,
        val symmetry: SymmetryMode,
        val atop: Boolean,
        val smoothing: Int,
        val snap: Boolean = false,
        val raster: Boolean = false,
    )

    /** An erase session pinned to the layer and frame it started on. */
    private class WholeErase(val layer: Long, val frame: Long, val half: Float) {
        /**
         * Set when the session is abandoned, so its hits are not applied.
         */
        var cancelled = false

        /** The marks hit so far; observable so the preview follows it. */
        var hits by mutableStateOf(emptySet<Mark>())
    }

    private var activeErase: WholeErase? = null
    private var activeInkGesture: InkGesture? = null
    private var adjustJob: Job? = null
    private var adjustSource: IntArray? = null
    internal var applyingOrderedEdit = false
    private var backgrounded = false
    private var canvasEditJob: Job? = null
    private var edits = 0L
    private var effectOrderingTail: Job? = null
    private var fitInsetsInitialized = false
    private var lassoAnchor: Pt? = null
    private var lassoFrame = 0L
    private var lassoGeneration = 0L
    private var lassoLayer = 0L
    private var lassoRectangle = false
    private var loaded = false
    internal var musicKey: String? = null
    internal var musicPcm: ShortArray? = null
    internal var musicPrepared = false
    private var pixelBrush: PixelBrush? = null
    private var pixelLast: Pt? = null
    private var pixelPixels: IntArray? = null
    private var saveJob: Job? = null
    private var viewH = 0f
    private var viewW = 0f

    internal val store = DrawingStore(app)

    /** Font resolution for text marks — Outfit / Pacifico bundled via the design system. */
    val renderer = DocRenderer { font ->
        val res = when (font) {
            TextFont.Script -> R.font.pacifico
            else -> R.font.outfit
        }
        // getFont can return null, so Typeface.DEFAULT keeps text marks drawable.
        val base = ResourcesCompat.getFont(app, res) ?: Typeface.DEFAULT
        // Weight 800 needs the four-argument Typeface.create, added in API 28; older devices fall
        // back to the plain regular face.
        if (font == TextFont.Bold && Build.VERSION.SDK_INT >= 28)
            Typeface.create(base, 800, false) else base
    }

    /**
     * Each view model starts with a fresh id and an untitled square drawing, stamped with the
     * creation time.
     */
    var meta by mutableStateOf(
        DrawingMeta(store.newId(), "Untitled", CanvasPreset.Square.width, CanvasPreset.Square.height, System.currentTimeMillis())
    )
        internal set

    val layers = mutableStateListOf<Layer>()

    var activeLayerId by mutableStateOf(0L)
        private set

    val history = History<Mark>()
    var revision by mutableIntStateOf(0)
        private set

    private val workspacePrefs = app.getSharedPreferences("workspace", Context.MODE_PRIVATE)
    var liveBrushMotion by mutableStateOf(true)
    var workspaceSettingsOpen by mutableStateOf(false)

    private var focusState by mutableStateOf(false)
    private var workspaceViewport: Viewport? = null
    private var workspaceViewSize = 0f to 0f

    var workspaceFocus: Boolean
        get() = focusState
        set(value) {
            // Snapshot only on the off-to-on edge; setting true again while already focused must
            // not overwrite the viewport saved before focus began.
            if (value && !focusState) {
                workspaceViewport = viewport
                workspaceViewSize = viewW to viewH
            }
            focusState = value
        }

    private var accentState by mutableIntStateOf(workspacePrefs.getInt("accent", 0))
    /**
     * Read-only outside; the value is loaded from the "accent" preference, 0 when unset.
     */
    val workspaceAccent: Int get() = accentState

    private var toolState by mutableStateOf(Tool.Brush)
    var brushSpec by mutableStateOf(BrushCatalog.default)
    var color by mutableIntStateOf(0xFF1E1846.toInt())
    var size by mutableFloatStateOf(BrushCatalog.default.defaultSize)
    var opacity by mutableFloatStateOf(1f)
    var eraserSize by mutableFloatStateOf(30f)
    val recentColors = mutableStateListOf(
        0xFFFF4FB8.toInt(),
        0xFF8B5CFF.toInt(),
        0xFF3EDCF2.toInt(),
        0xFFFFC94D.toInt(),
        0xFFF5C6A5.toInt(),
        0xFF1E1846.toInt()
    )

    var viewport by mutableStateOf(Viewport())
        private set

    private var stylusState by mutableStateOf(workspacePrefs.getBoolean("pen_only", false))
    var symmetry by mutableStateOf(SymmetryMode.Off)
    var layersCollapsed by mutableStateOf(false)
    private var animationState by mutableStateOf(false)
    var canvasNotice by mutableStateOf<String?>(null)
    /**
     * Weak references so bitmaps held here do not outlive their other owners.
     */
    internal val pixelPaintImages: MutableList<WeakReference<Bitmap>> = ArrayList()

    // Animation
    val frames = mutableStateListOf(0L)
    var currentFrame by mutableStateOf(0L)
    private var fpsState by mutableIntStateOf(8)
    var onionSkin by mutableStateOf(true)
    var onionBefore by mutableIntStateOf(1)
    var onionAfter by mutableIntStateOf(1)
    var onionOpacity by mutableFloatStateOf(0.45f)
    /**
     * Keyed by frame id, like cues below.
     */
    val holds = mutableStateMapOf<Long, Int>()
    var loopMode by mutableStateOf(LoopMode.Loop)
    var timelineCollapsed by mutableStateOf(false)

    // Sound
    val cues = mutableStateMapOf<Long, Sfx>()
    var musicName by mutableStateOf<String?>(null)
    private var musicVolumeState by mutableFloatStateOf(0.6f)
    /** Beat positions in seconds from the start of the clip, ascending. */
    var beats by mutableStateOf<List<Float>>(emptyList()); internal set
    /**
     * Created on first sound use, so no sound preview is built for drawings that never play sound.
     */
    private val soundLazy: Lazy<SoundPreview> = lazy { SoundPreview(getApplication()) }
    /** The most recently deleted frame. */
    class DeletedFrame(val index: Int, val id: Long, val marks: List<Mark>, val hold: Int, val cue: app.altatra.engine.Sfx?)
    var deletedFrame by mutableStateOf<DeletedFrame?>(null)
        private set
    var playFrame by mutableStateOf<Long?>(null)

    // Drawing aids
    var stabilizer by mutableIntStateOf(1)
    var snapArmed by mutableStateOf(false)
    private var recognizeOnLiftState by mutableStateOf(workspacePrefs.getBoolean("recognize-on-lift", true))
    private val inkGestures = ArrayDeque<InkGesture>()
    var stroking by mutableStateOf(false)
    var fillGaps by mutableIntStateOf(1)
    var reference by mutableStateOf<Bitmap?>(null)
    var adjust by mutableStateOf<Adjust?>(null)
    var softEraser by mutableStateOf(false)

    // Pixel tools
    var pixelStrength by mutableFloatStateOf(0.6f)
    /** Per-stroke pixel colour override. */
    private val pixelOverrideState = mutableStateOf<app.altatra.doc.PixelOverride?>(null)
    var pixelOverride: app.altatra.doc.PixelOverride? get() = pixelOverrideState.value
        private set(value) { pixelOverrideState.value = value }
    var pixelTick by mutableIntStateOf(0)
    private var pixelTool = Tool.Smudge

    // Shapes, text and selection
    var shapeKind by mutableStateOf(ShapeKind.Ellipse)
    /** Shape-tool drag in progress: world-space anchor corners. */
    private val shapeDraftState = mutableStateOf<Pair<Pt, Pt>?>(null)
    var shapeDraft: Pair<Pt, Pt>? get() = shapeDraftState.value; private set(value) { shapeDraftState.value = value }
    private val textRequestState = mutableStateOf<Pt?>(null)
    var textRequest: Pt? get() = textRequestState.value; set(value) { textRequestState.value = value }
    var textFont by mutableStateOf(TextFont.Bold)
    /** Lasso selection: world-space path being drawn. */
    private val lassoPoints = androidx.compose.runtime.mutableStateListOf<Pt>()
    val lassoPath: List<Pt> get() = lassoPoints
    var selection by mutableStateOf(emptySet<Mark>())
    var selectionMatrix by mutableStateOf<Matrix?>(null)
    var colorsCollapsed by mutableStateOf(false)
    var busy by mutableStateOf(false)

    // Lessons
    var lesson by mutableStateOf<Lesson?>(null)
    var lessonStep by mutableIntStateOf(0)
    var showGuides by mutableStateOf(true)
    var lessonDone by mutableStateOf(false)
    /** The most recently earned badge, or null. */
    private val newBadgeState = mutableStateOf<app.altatra.learn.Badge?>(null)
    var newBadge: app.altatra.learn.Badge? get() = newBadgeState.value; set(value) { newBadgeState.value = value }

    private var insets = floatArrayOf(0f, 0f, 0f, 0f)

    // Brush lists are stored as comma-separated ids.
    private val brushPrefs = app.getSharedPreferences("brushes", Context.MODE_PRIVATE)
    val favoriteBrushes = mutableStateListOf<String>().apply {
        // An empty stored string splits to one blank entry, which the filter drops, so a fresh
        // install gives an empty list rather than [""].
        addAll(brushPrefs.getString("fav", "")!!.split(',').filter { it.isNotBlank() })
    }
    val recentBrushes = mutableStateListOf<String>().apply {
        // Same comma-separated format as favorites, with blanks dropped the same way.
        addAll(brushPrefs.getString("recent", "")!!.split(',').filter { it.isNotBlank() })
    }
    private val presetStore = BrushPresetStore(app)
    val customBrushes = mutableStateListOf<BrushPreset>().apply {
        addAll(presetStore.load())
    }

    // Effects
    var effectDraft by mutableStateOf<EffectDraft?>(null)
    var effectTick by mutableIntStateOf(0)
    val pendingEffects = mutableStateListOf<EffectDraft>()
    /**
     * Insertion order is kept, so jobs are iterated in the order the effects were queued.
     */
    internal val effectJobs = LinkedHashMap<EffectDraft, Job>()

    var shapeOriginals by mutableStateOf(emptyMap<Mark, Mark>())
    var erasePreviewRevision by mutableIntStateOf(0)
    private val eraseSessions = mutableStateListOf<WholeErase>()
    var showStickers by mutableStateOf(false)
    private var reelGuideState by mutableStateOf(false)

    /**
     * Lazy so the file is opened only on first use; rectSelectState below reads it during
     * construction, so in practice it loads with the view model.
     */
    private val toolPrefs: SharedPreferences by lazy {
        getApplication<Application>().getSharedPreferences("tools", Context.MODE_PRIVATE)
    }
    private var rectSelectState by mutableStateOf(toolPrefs.getBoolean("rectangle", false))
    var selectionHint by mutableStateOf<String?>(null)
    /** Steps, easing and squash of the tween being previewed, or null. */
    var tweenPreview by mutableStateOf<Triple<Int, Easing, Boolean>?>(null)
    /**
     * Weak keys let a cached bounds entry go away with its bitmap instead of holding it alive.
     */
    private val fillBoundsCache = WeakHashMap<Bitmap, RectF>()

    // Saving
    @Volatile
    private var written = -1L
    /**
     * Serializes writes so two saves cannot interleave on the same drawing.
     */
    private val writeLock = Mutex()
    var saveError by mutableStateOf<String?>(null)

    private val animPrefs: SharedPreferences by lazy {
        getApplication<Application>().getSharedPreferences("animation", Context.MODE_PRIVATE)
    }

    fun restoreWorkspaceViewport() {
        // While focus is still on, the snapshot must stay, since leaving focus is what it is kept
        // for.
        if (focusState) return
        workspaceViewport?.let {
            // Reapply the saved viewport only when the view size is unchanged since focus was
            // entered; a resized view would make the old pan and zoom land wrong, so it refits
            // instead.
            if (workspaceViewSize == viewW to viewH) viewport = it else fitToScreen()
        }
        // Cleared either way so a later call, without a fresh entry into focus, does nothing.
        workspaceViewport = null
    }

    fun setWorkspaceAccent(value: Int) {
        // Accent indices outside 0 to 3 are clamped before being saved.
        accentState = value.coerceIn(0, 3)
        workspacePrefs.edit().putInt("accent", accentState).apply()
    }

    var tool: Tool
        get() = toolState
        set(value) {
            // Switching tools drops any in-progress erase, effect stroke or lasso, and commits
            // the selection unless the new tool is the lasso.
            cancelWholeErase(); cancelEffectStroke(); cancelLasso()
            if (value != Tool.Lasso) commitSelection()
            toolState = value
        }

    /** Pen-only mode, saved as a workspace preference. */
    var stylusMode: Boolean
        get() = stylusState
        set(value) { stylusState = value; workspacePrefs.edit().putBoolean("pen_only", value).apply() }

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

    var fps: Int
        get() = fpsState
        set(value) { val v = value.coerceIn(1, 60); if (v != fpsState) { fpsState = v; changed() } }

    var musicVolume: Float
        get() = musicVolumeState
        set(value) {
            val v = value.coerceIn(0f, 1f)
            // Equal values do not mark the drawing as changed.
            if (v == musicVolumeState) return
            musicVolumeState = v
            changed()
        }

    /** Detects the beats of the loaded clip in the background. */
    internal fun findBeats() {
        val pcm = musicPcm
        if (pcm == null) { beats = emptyList(); return }
        // The clip captured above is what is analysed, so a later change to musicPcm does not
        // alter this run.
        viewModelScope.launch(Dispatchers.Default) { findBeats(pcm) }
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

    /** Lazily created preview player. */
    val sound: SoundPreview get() = soundLazy.value

    /** Sets or clears [frame]'s sound cue; a new cue plays once as a preview. */
    fun setCue(frame: Long, sfx: Sfx?) {
        if (sfx == null) cues.remove(frame) else { cues[frame] = sfx; sound.play(sfx) }
        changed()
    }

    /** Decodes the track at [uri] and makes it the drawing's music, replacing any track. */
    suspend fun importMusic(uri: Uri, name: String): ImportResult {
        val pcm = withContext(Dispatchers.IO) { AudioCodec.decode(getApplication(), uri) }
            ?: return ImportResult.Unreadable
        // A failed write keeps the old track.
        val key = try {
            withContext(Dispatchers.IO) { saveImportedMusic(pcm) }
        } catch (_: IOException) {
            return ImportResult.StorageFailed
        }
        applyImportedMusic(pcm, name, key)
        return ImportResult.Ok
    }

    /** Imports a picked file's bytes as [importMusic] does; a failure throws with the message to show. */
    suspend fun importMusic(source: ByteArray, name: String, mimeType: String?) {
        val file = File(getApplication<Application>().cacheDir, "music-import")
        try {
            withContext(Dispatchers.IO) { file.writeBytes(source) }
            when (importMusic(Uri.fromFile(file), name.substringBeforeLast('.'))) {
                ImportResult.Ok -> Unit
                ImportResult.Unreadable -> error("Couldn't read that file. Try an MP3 or M4A saved on your phone.")
                ImportResult.StorageFailed -> error("Couldn't store the music (phone storage may be full). Your old track is unchanged.")
            }
        } finally {
            file.delete()
        }
    }

    fun removeMusic() {
        musicPcm = null; musicName = null; musicKey = null; musicPrepared = false
        beats = emptyList()
        if (soundLazy.isInitialized()) sound.stopMusic()
        changed()
    }

    val displayFrame: Long get() = playFrame ?: currentFrame

    /** Marks visible in a frame, without those hit by an ongoing whole erase. */
    fun frameMarks(frame: Long = displayFrame): List<Mark> =
        history.current.filter { mark -> mark.visibleIn(frame) && eraseSessions.none { mark in it.hits } }

    /** The frame a newly drawn mark belongs to; -1 when the active layer spans all frames. */
    private fun newMarkFrame(): Long = layers.firstOrNull { it.id == activeLayerId }
        ?.takeIf { it.allFrames }?.let { -1L } ?: currentFrame

    /** Whether strokes are recognized when the pen lifts; saved as a workspace preference. */
    var recognizeOnLift: Boolean
        get() = recognizeOnLiftState
        set(value) { recognizeOnLiftState = value; workspacePrefs.edit().putBoolean("recognize-on-lift", value).apply() }

    /** The ink settings for a new gesture. */
    private fun inkContext() = InkGesture(
        layer = activeLayerId, frame = newMarkFrame(), brushId = brushSpec.id,
        symmetry = symmetry, atop = activeAlphaLocked, smoothing = stabilizer,
        snap = recognizeOnLift && paintMode == PaintMode.Vector,
        raster = paintMode == PaintMode.Pixel,
    )

    fun inkGestureStarted(): Boolean {
        snapArmed = false    // the flag is for THIS stroke — a fresh gesture always starts clean
        // Pixel paint is ignored where it isn't allowed.
        if (paintMode == PaintMode.Pixel && !pixelPaintAllowed()) return false
        activeInkGesture = inkContext()
        return true
    }
    fun inkGestureEnded() {
        // The snap flag armed during the stroke is folded into the recorded gesture before
        // snapArmed is cleared below.
        activeInkGesture?.let { g -> inkGestures.addLast(g.copy(snap = g.snap || snapArmed)) }
        activeInkGesture = null
        snapArmed = false
    }
    fun cancelInkGesture() { activeInkGesture = null; snapArmed = false }   // cancelled stroke isn't recorded

    fun cancelCanvasEdit() { canvasEditJob?.cancel() }

    fun nextStep() {
        val l = lesson ?: return
        // Steps advance until the last index; calling nextStep on the last step finishes the
        // lesson instead of moving past it.
        if (lessonStep < l.steps.lastIndex) {
            lessonStep++
            applyFrameAction(l.steps[lessonStep].action)
        } else finishLesson()
    }

    private fun applyFrameAction(action: app.altatra.learn.FrameAction) {
        if (action == app.altatra.learn.FrameAction.None) return
        // The first frame action of a lesson switches on animation mode together with onion skin
        // and a collapsed timeline; later actions leave those settings alone.
        if (!animationMode) { animationMode = true; onionSkin = true; timelineCollapsed = true }
        if (action == app.altatra.learn.FrameAction.NewFrame) addFrame(false)
    }
    fun previousStep() { if (lessonStep > 0) lessonStep-- }

    /** Awards the lesson's badges and marks the lesson as done. */
    private fun finishLesson() {
        val l = lesson ?: return
        award("first-lesson")
        app.altatra.learn.Achievements.award(getApplication(), l.badge)
            ?.let { newBadge = it }
        // Thresholds are checked against the total number of completed lessons, so several badges
        // can be granted by one finish; award shows only the newest.
        app.altatra.learn.Achievements.completedLessons(getApplication()).size.let { done ->
            if (done >= 3) award("lessons-3")
            if (done >= 8) award("lessons-8")
            if (done >= app.altatra.learn.Lessons.all.size) award("lessons-all")
        }
        lessonDone = true
    }

    /** Leave the learning session. */
    fun exitLessonMode() { lesson = null; lessonDone = false }

    /** Grant a badge; a newly earned one is shown. */
    fun award(id: String) {
        app.altatra.learn.Achievements.award(getApplication(), id)?.let { newBadge = it }
    }

    fun open(drawingId: String?, preset: CanvasPreset, title: String, lessonId: String? = null, customSize: app.altatra.engine.CanvasSize? = null, projectKind: app.altatra.doc.ProjectKind = app.altatra.doc.ProjectKind.Drawing) {
        // Fails fast on a custom size that CanvasSize rejects, before any state is touched or the
        // loaded flag is set.
        require(customSize == null || app.altatra.engine.CanvasSize.valid(customSize.width, customSize.height))
        // open runs only once per view model instance; later calls, such as after a configuration
        // change, return here so the live layers, history and frames are not loaded a second time.
        if (loaded) return               // already open: keep the live session
        loaded = true
        lesson = lessonId?.let { app.altatra.learn.Lessons.get(it) }
        val doc = drawingId?.let { store.load(it) }
        if (doc != null) {
            meta = doc.meta
            // What was just read is already on disk.
            written = edits
            layers.addAll(doc.layers)
            history.reset(doc.marks)
            pixelPaintImages.addAll(doc.marks.filterIsInstance<app.altatra.doc.Mark.Fill>().map { java.lang.ref.WeakReference(it.image) })
            frames.clear(); frames.addAll(doc.frames)
            fpsState = doc.fps
            holds.putAll(doc.holds)
            // An unknown or renamed loop value in the file falls back to Loop instead of failing
            // the load.
            loopMode = runCatching { LoopMode.valueOf(doc.loop) }.getOrDefault(LoopMode.Loop)
            for ((frameId, sfxName) in doc.cues) {
                // Cue names that no longer match an Sfx entry are dropped one by one; the rest
                // still load.
                runCatching { app.altatra.engine.Sfx.valueOf(sfxName) }.getOrNull()?.let { cues[frameId] = it }
            }
            musicName = doc.musicName
            musicVolumeState = doc.musicVolume
            musicKey = doc.musicKey
            // Prune stored music of this drawing, keeping the current track.
            val keep = doc.musicKey
            val id = meta.id
            // Pruning runs on the shared persistence scope under writeLock, so it cannot
            // interleave with a save of the same drawing; id and keep are captured first so the
            // coroutine does not read meta or musicKey after they change.
            Persistence.scope.launch { writeLock.withLock { store.pruneMusic(id, keep) } }
            // A missing track clears the music.
            if (musicName != null && musicKey != null) {
                musicPcm = store.loadMusic(meta.id, musicKey!!)
                // If the stored PCM for the recorded key cannot be loaded, both name and key are
                // cleared so the drawing does not point at a track it cannot play.
                if (musicPcm == null) { musicName = null; musicKey = null }
                findBeats()
            }
            // Assumes a loaded document holds at least one frame; frames.first() throws on an
            // empty list.
            currentFrame = frames.first()
            // Animation mode is on for animation projects, for any drawing with more than one
            // frame, or when the drawing's id is in the "on" set of the animation preferences.
            animationMode = meta.kind == ProjectKind.Animation || frames.size > 1 || animPrefs.getStringSet("on", emptySet())!!.contains(meta.id)
        } else {
            meta = DrawingMeta(drawingId ?: store.newId(), title, customSize?.width ?: preset.width, customSize?.height ?: preset.height, System.currentTimeMillis(), kind = projectKind)
            animationMode = projectKind == ProjectKind.Animation
            layers.add(Layer(1L, tr("Sketch")))
            layers.add(Layer(2L, tr("Color")))
        }
        reelGuideState = animPrefs.getBoolean("guide-" + meta.id, false)
        // The top layer starts active.
        activeLayerId = layers.last().id
        // The first lesson step's frame action runs only for a new drawing, since an opened
        // drawing already carries its own frames.
        if (doc == null) lesson?.steps?.firstOrNull()?.let { applyFrameAction(it.action) }
        revision++
    }

    fun onViewSize(w: Float, h: Float) {
        // Any change of view size cancels single-finger drags, since their screen coordinates no
        // longer match the new layout.
        if (w != viewW || h != viewH) cancelSingleDrags()
        // An unchanged size returns early so the viewport the user panned or zoomed is not reset
        // by a repeated layout pass.
        if (w == viewW && h == viewH) return
        viewW = w; viewH = h
        fitToScreen()
    }

    /** Only the first inset change re-fits the drawing. */
    fun setFitInsets(l: Float, t: Float, r: Float, b: Float) {
        val next = floatArrayOf(l, t, r, b)
        if (!next.contentEquals(insets)) {
            insets = next
            // Later inset changes only update the stored insets, so the user's view is not
            // re-fitted each time the panels move.
            if (!fitInsetsInitialized) { fitInsetsInitialized = true; fitToScreen() }
        }
    }

    fun fitToScreen() {
        // Before the first onViewSize call the view size is zero, and fitting then would produce a
        // degenerate viewport.
        if (viewW <= 0) return
        val ins = insets
        val aw = viewW - ins[0] - ins[2]
        val ah = viewH - ins[1] - ins[3]
        // The margin is 4% of the smaller usable side; for example, with an area of 1000 by 600
        // the margin is 24.
        viewport = Viewport.fit(meta.width.toFloat(), meta.height.toFloat(), aw, ah,
            ins[0], ins[1], kotlin.math.min(aw, ah) * 0.04f)
    }

    fun transform(panX: Float, panY: Float, zoom: Float, rotate: Float, pivotX: Float, pivotY: Float) {
        viewport = viewport.transformed(panX, panY, zoom, rotate, pivotX, pivotY)
    }

    /** World → screen matrix for the current viewport. */
    fun worldToScreenMatrix(): android.graphics.Matrix = android.graphics.Matrix().apply {
        // worldToScreen gives six affine values, and appending 0, 0, 1 completes the 3x3 matrix
        // that Matrix.setValues expects.
        setValues(viewport.worldToScreen() + floatArrayOf(0f, 0f, 1f))
    }
    fun screenToWorldMatrix(): android.graphics.Matrix =
        android.graphics.Matrix().also { worldToScreenMatrix().invert(it) }

    fun toggleFavorite(id: String) {
        if (favoriteBrushes.contains(id)) favoriteBrushes.remove(id) else favoriteBrushes.add(id)
        // Favourites are stored as one comma-joined string, so a brush id that contains a comma
        // would be split when it is read back.
        brushPrefs.edit().putString("fav", favoriteBrushes.joinToString(",")).apply()
    }


    /** Selects [spec], remembers it among the recent brushes, applies its default size and switches to the brush. */
    fun selectBrush(spec: BrushSpec) {
        cancelEffectStroke() // drops any live effect stroke
        recentBrushes.remove(spec.id)
        recentBrushes.add(0, spec.id)
        // Keeps at most 6 recent brushes, dropping the oldest from the end.
        while (recentBrushes.size > 6) recentBrushes.removeAt(recentBrushes.lastIndex)
        // Stored as a comma-joined id list in "recent".
        brushPrefs.edit().putString("recent", recentBrushes.joinToString(",")).apply()
        brushSpec = spec
        // Applied after brushSpec so the spec's default size overrides any size it would keep.
        size = spec.defaultSize
        tool = Tool.Brush
    }

    /** Validates and stores a preset, replacing one with the same id; false if it is invalid,
     *  the library would exceed 100 presets, or the store fails. */
    fun saveBrushPreset(
        name: String,
        base: String,
        size: Float,
        opacity: Float,
        smoothing: Int,
        id: String? = null,
    ): Boolean {
        val preset = BrushPreset.validated(
            id = id ?: UUID.randomUUID().toString(),
            name = name,
            base = base,
            size = size,
            opacity = opacity,
            smoothing = smoothing,
        ) ?: return false
        // Replacing by id keeps one entry per id; the edited preset moves to the end.
        val next = customBrushes.filterNot { it.id == preset.id } + preset
        // The in-memory list changes only after the store accepts the new list, so it never holds
        // presets that were not saved.
        if (next.size > 100 || !presetStore.save(next)) return false
        customBrushes.clear(); customBrushes.addAll(next)
        return true
    }

    /** Removes a preset; the list only changes if the store saves the result. */
    fun removeBrushPreset(id: String) {
        val next = customBrushes.filterNot { it.id == id }
        if (presetStore.save(next)) { customBrushes.clear(); customBrushes.addAll(next) }
    }

    /** Selects the preset's base brush and applies its size, opacity and smoothing. */
    fun useBrushPreset(preset: BrushPreset) {
        // selectBrush resets size to the base default; the preset values are applied after it so
        // they win.
        selectBrush(BrushCatalog.get(preset.base))
        size = preset.size
        opacity = preset.opacity
        stabilizer = preset.smoothing
    }

    /** Sets [color]; if [remember], also pushes it onto the recent history (≤ 12, deduped). */
    fun selectColor(argb: Int, remember: Boolean = true) {
        // Forces full alpha, so 0x00FF0000 becomes 0xFFFF0000; recent colours are therefore always
        // opaque.
        color = argb or 0xFF000000.toInt()
        if (tool == Tool.Eraser || tool == Tool.Eyedropper) tool = Tool.Brush // picking a colour = painting with it
        if (remember) {
            // Removing first dedupes, so re-picking a colour moves it to the front instead of
            // adding a copy.
            recentColors.remove(color)
            recentColors.add(0, color)
            while (recentColors.size > 12) recentColors.removeAt(recentColors.lastIndex)
        }
    }

    /** The brush for a new stroke, or null when the brush tool can't paint now. */
    fun currentBrush(): Brush? =
        if (tool != Tool.Brush || playFrame != null || busy) null
        else brushSpec.brush(color, size * sizeScale, opacity, stabilizer)

    private val activeAlphaLocked: Boolean
        get() = layers.firstOrNull { it.id == activeLayerId }?.alphaLocked == true

    // Brush sizes are relative to a 1000-unit canvas side.
    private val sizeScale: Float
        get() = maxOf(meta.width, meta.height) / 1000f

    // ── Surface-effect strokes ───────────────────────────────────────────

    /**
     * Starts an effect stroke at [screenX],[screenY]. Returns whether the tool claimed
     * it; false leaves the gesture to others.
     */
    fun beginEffectStroke(
        screenX: Float, screenY: Float, tool: InputToolType, pressure: Float,
    ): Boolean {
        // Returns false in the same states where currentBrush would return null, leaving the
        // gesture to other handlers.
        if (this.tool != Tool.Brush || busy || playFrame != null) return false
        val spec = brushSpec.takeIf { it.effect != null } ?: return false
        if (!canStartPaint(screenX, screenY)) return false
        if (paintMode == PaintMode.Pixel && !pixelPaintAllowed()) return false
        // currentBrush is non-null here because the tool, busy and playFrame checks above match
        // its own null conditions.
        val stroke = WetEffectStroke(spec, currentBrush()!!, tool)
        val (wx, wy) = viewport.toWorld(screenX, screenY)
        stroke.append(wx, wy, 0L, pressure)
        effectDraft = EffectDraft(
            stroke = stroke,
            layerId = activeLayerId,
            frame = newMarkFrame(),
            atop = activeAlphaLocked,
            stabilizer = stabilizer,
            mirrors = symmetry.copies(meta.width.toFloat(), meta.height.toFloat()).map { affine ->
                val o = affine(0f, 0f); val ex = affine(1f, 0f); val ey = affine(0f, 1f)
                // Builds the affine matrix from the images of the origin and the two unit vectors:
                // columns are (ex - o) and (ey - o), translation is o. For a mirror x' = W - x
                // this gives scaleX -1 and transX W.
                Matrix().apply {
                    setValues(floatArrayOf(
                        ex.first - o.first, ey.first - o.first, o.first,
                        ex.second - o.second, ey.second - o.second, o.second,
                        0f, 0f, 1f,
                    ))
                }
            },
            snap = recognizeOnLift && paintMode == PaintMode.Vector,
            raster = paintMode == PaintMode.Pixel,
        )
        // Bumped after the draft is set so observers see the new stroke.
        effectTick++
        return true
    }
    fun appendEffectStroke(screenX: Float, screenY: Float, elapsed: Long, pressure: Float) {
        val live = effectDraft ?: return
        val (wx, wy) = viewport.toWorld(screenX, screenY)
        live.stroke.append(wx, wy, elapsed, pressure)
        effectTick++
    }

    /** Abandon the live stroke without touching anything. */
    fun cancelEffectStroke() {
        // The tick bumps only when a stroke was actually dropped, so redraws aren't triggered for
        // nothing.
        if (effectDraft != null) { effectDraft = null; effectTick++ }
        snapArmed = false
    }

    /** Lift: moves the live stroke to the pending list and queues its commit. */
    fun finishEffectStroke() {
        val live = effectDraft ?: return
        // A snap armed during the stroke carries over to the finished draft even if snapping was
        // off when it began.
        val finished = live.copy(snap = live.snap || snapArmed)
        effectDraft = null
        snapArmed = false
        effectTick++
        pendingEffects += finished
        queueEffectCommit(finished)
    }

    /**
     * Runs [action] later, behind the queued effect commits, when it has to wait for them.
     * Returns true if the action was deferred.
     */
    private fun deferEffectEdit(action: () -> Unit): Boolean {
        if (applyingOrderedEdit) return false
        // A pending draft without a job is not yet queued, so its commit order is unknown; the
        // action is reported as deferred but is never run here.
        if (pendingEffects.any { it !in effectJobs }) return true
        // Chains the action behind the current tail and makes it the new tail, so later commits
        // also wait for it.
        effectOrderingTail?.takeIf(Job::isActive)?.let { tail ->
            val next = Persistence.scope.launch(Dispatchers.Main, CoroutineStart.LAZY) {
                // The flag makes a nested deferEffectEdit from inside the action return false and
                // run at once instead of queueing behind itself.
                deferEffectEditJob(tail, action)
            }
            effectOrderingTail = next
            next.start()
            return true
        }
        return false
    }

    /** Adds [draft] to the ordered commit queue and starts its job. */
    private fun queueEffectCommit(draft: EffectDraft) {
        // A draft already queued is not queued twice.
        if (draft in effectJobs) return
        val previous = effectOrderingTail
        // Started lazily so it is registered as the tail and in effectJobs before it can run; each
        // commit joins the previous tail, so drafts commit in lift order.
        val next = Persistence.scope.launch(Dispatchers.Main, CoroutineStart.LAZY) {
            previous?.join()
            commitEffect(previous, draft)
        }
        effectJobs[draft] = next
        effectOrderingTail = next
        next.start()
    }

    suspend fun awaitEffectCommits() {
        // Loops because a job queued while waiting becomes the new tail; returning after the first
        // join would miss it.
        while (true) {
            val tail = effectOrderingTail ?: return
            tail.join()
            // Done once no newer job was queued while waiting.
            if (tail === effectOrderingTail) return
        }
    }

    // ── Stroke commit ────────────────────────────────────────────────────

    /** Commits strokes finished by the ink input. */
    fun onStrokesFinished(strokes: List<Stroke>) = commitStrokes(strokes, fromGesture = true)

    val canKeepOriginalStroke: Boolean
        get() = shapeOriginals.isNotEmpty() && shapeOriginals.keys.all { history.current.contains(it) }

    fun keepOriginalStroke() {
        if (!canKeepOriginalStroke) return
        val originals = shapeOriginals
        edit {
            // Only swap back if every shape is still in the history.
            if (originals.keys.all { history.current.contains(it) }) history.replace(originals)
            shapeOriginals = emptyMap()
        }
    }

  /**
   * Commits finished ink strokes to history. With [fromGesture] each stroke takes its
   * drawing context from the queued gestures, otherwise from the current tool state.
   */
  private fun commitStrokes(strokes: List<Stroke>, fromGesture: Boolean) {
    // Snapped marks mapped to the raw marks they were snapped from.
    val snapOriginals = LinkedHashMap<Mark, Mark>()
    val added = strokes.flatMap { raw ->
      val ctx = (if (fromGesture) inkGestures.removeFirstOrNull() else null) ?: inkContext()
      val normalised = if (ctx.snap) snapped(raw, ctx.brushId) else null
      val stroke = normalised ?: raw
      // Snapped strokes are committed with smoothing -1, while their raw originals keep the
      // context's smoothing.
      val smoothing = if (normalised != null) -1 else ctx.smoothing
      val copies = ctx.symmetry.copies(meta.width.toFloat(), meta.height.toFloat())
      if (ctx.raster) {
        // Each symmetry copy becomes an affine matrix built from the images of the unit points.
        val wet = WetEffectStroke(BrushCatalog.get(ctx.brushId), stroke.brush, InputToolType.STYLUS)
        val affines = copies.map { f ->
          val o = f(0f, 0f); val x = f(1f, 0f); val y = f(0f, 1f)
          Matrix().apply {
            setValues(floatArrayOf(x.first - o.first, y.first - o.first, o.first,
              x.second - o.second, y.second - o.second, o.second, 0f, 0f, 1f))
          }
        }
        EffectDraft(wet, ctx.layer, ctx.frame, ctx.atop, smoothing, affines,
          raster = true, completed = stroke).also { d ->
          pendingEffects += d
          queueEffectCommit(d)
        }
        // Raster strokes go through the pending effect, not history, so they add no marks here.
        emptyList()
      } else {
        // The stroke plus one mapped copy per symmetry transform.
        val added = listOf(Mark.Ink(ctx.layer, ctx.brushId, stroke, ctx.frame, ctx.atop, smoothing)) +
            copies.map { f ->
              Mark.Ink(ctx.layer, ctx.brushId, Stroke(stroke.brush, stroke.inputs.mapped(f)),
                ctx.frame, ctx.atop, smoothing)
            }
        if (normalised != null) {
          val originals = listOf(Mark.Ink(ctx.layer, ctx.brushId, raw, ctx.frame, ctx.atop,
            ctx.smoothing)) +
              copies.map { f ->
                Mark.Ink(ctx.layer, ctx.brushId, Stroke(raw.brush, raw.inputs.mapped(f)),
                  ctx.frame, ctx.atop, ctx.smoothing)
              }
          // Snapped marks and originals are built in the same order, so zipping pairs each snapped
          // copy with its own raw copy.
          added.zip(originals).forEach { (o, s) -> snapOriginals[o] = s }
        }
        added
      }
    }
    // Reselect the current color unless it already heads the recent colors.
    if (recentColors.firstOrNull() != color) selectColor(color)
    // History and shape originals are updated in one edit; nothing is recorded when every stroke
    // went to effects.
    if (added.isNotEmpty()) edit { history.add(added); shapeOriginals = snapOriginals }
  }

  /** Start a staged whole-object erase at the eraser's size and the displayed frame. */
  fun beginWholeErase() {
    // Any previous session is marked cancelled first, so its staged hits can never be committed
    // later.
    cancelWholeErase()
    // The half-size is fixed at start so one gesture erases at a constant size; it is kept at
    // least 0.5 so the step division stays finite.
    val session = WholeErase(activeLayerId, displayFrame, (eraserSize * sizeScale / 2f).coerceAtLeast(0.5f))
    eraseSessions += session
    activeErase = session
  }

  /** Cancels the active erase session so it can no longer commit its hits. */
  fun cancelWholeErase() {
    activeErase?.let { it.cancelled = true; eraseSessions -= it; erasePreviewRevision++ }
    activeErase = null
  }
  fun finishWholeErase() {
    val session = activeErase ?: return
    // Cleared before committing so a deferred commit cannot be finished twice through this
    // session.
    activeErase = null
    commitWholeErase(session)
  }
  private fun commitWholeErase(session: WholeErase) {
    // Checked again because a commit deferred behind an effect edit may run after the session was
    // cancelled.
    if (session.cancelled) return
    // When an effect edit is pending, the whole commit is replayed later with the same session.
    if (deferEffectEdit { commitWholeErase(session) }) return
    if (session.hits.isNotEmpty()) edit { history.removeWhere { it in session.hits } }
    eraseSessions -= session
    erasePreviewRevision++
  }

  fun eraseAt(screenX: Float, screenY: Float) =
    eraseSegment(ScreenPoint(screenX, screenY), ScreenPoint(screenX, screenY))

  fun eraseSegment(from: ScreenPoint, to: ScreenPoint) {
    val (ax, ay) = viewport.toWorld(from.x, from.y)
    val (bx, by) = viewport.toWorld(to.x, to.y)
    val session = activeErase
    eraseResolved(ax, ay, bx, by, session, session?.layer ?: activeLayerId,
      session?.frame ?: displayFrame,
      session?.half ?: (eraserSize * sizeScale / 2f).coerceAtLeast(0.5f))
  }

  /**
   * Erases the marks on [layer] visible in [frame] that the segment from (ax, ay) to
   * (bx, by) touches, swept with boxes of half-size [half]. With a [session] the hits
   * are staged on it instead of removed.
   */
  private fun eraseResolved(ax: Float, ay: Float, bx: Float, by: Float, session: WholeErase?,
                            layer: Long, frame: Long, half: Float) {
    if (session != null && session.cancelled) return
    // Deferred calls replay with world coordinates already resolved, so a later viewport change
    // does not move the erase.
    if (deferEffectEdit { eraseResolved(ax, ay, bx, by, session, layer, frame, half) }) return
    // Non-finite coordinates cannot be erased against; skip them.
    if (ax.isNaN() || ay.isNaN() || bx.isNaN() || by.isNaN() ||
      !ax.isFinite() || !ay.isFinite() || !bx.isFinite() || !by.isFinite()) return
    val dx = bx - ax; val dy = by - ay
    // One step per half-size of travel, capped at 8192 steps.
    val n = ceil(hypot(dx, dy) / half).toInt().coerceIn(1, 8192)
    val boxes = ArrayList<Box>()
    for (i in 0..n) {
      val t = i.toFloat() / n
      val side = 2f * half
      boxes.add(ImmutableBox.fromCenterAndDimensions(ImmutableVec(ax + dx * t, ay + dy * t), side, side))
    }
    // A stroke counts as hit when any eraser box covers some of it.
    val threshold = 0f
    val targets = ArrayList<Mark>()
    for (m in history.current) {
      if (!m.visibleIn(frame)) continue
      if (m.layerId != layer) continue
      when (m) {
        is Mark.Ink -> if (boxes.any { m.stroke.shape.computeCoverageIsGreaterThan(it, threshold) }) targets.add(m)
        is Mark.Text -> {
          // Each sample point, rotated into the text's frame, against its measured box
          // grown by the eraser half-size.
          val (tw, th) = renderer.textSize(m)
          val hit = (0..n).any { i ->
            val t = i.toFloat() / n
            val vx = ax + dx * t - m.x; val vy = ay + dy * t - m.y
            // Degrees to radians, negated to undo the text's rotation.
            val a = -m.rotation * 0.017453292f
            val lx = cos(a) * vx - sin(a) * vy; val ly = sin(a) * vx + cos(a) * vy
            // The box is grown by half on each side, matching the square eraser boxes used for
            // ink.
            abs(lx) < tw / 2f + half && abs(ly) < th / 2f + half
          }
          if (hit) targets.add(m)
        }
        is Mark.Fill -> Unit   // fills are not erased by the eraser
      }
    }
    val set = targets.toSet()
    if (set.isNotEmpty()) {
      // Staged hits accumulate across segments; the revision bump lets previews redraw.
      if (session != null) { session.hits = session.hits + set; erasePreviewRevision++ }
      else edit { history.removeWhere { it in set } }
    }
  }

  /** Picks the rendered color under a screen point of the drawing and selects it. */
  fun pickAt(screenX: Float, screenY: Float) {
    if (deferEffectEdit { pickAt(screenX, screenY) }) return
    val (x, y) = viewport.toWorld(screenX, screenY)
    // Points outside the document bounds pick nothing.
    if (x < 0 || y < 0 || x > meta.width || y > meta.height) return
    selectColor(renderer.pick(x, y, meta.width, meta.height, layers.toList(), frameMarks(),
      meta.paper))
  }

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
                    fillAtMark(inLayers, marks, wx, wy, fillColor, layerId, frame, atop)
                }
                edit { history.add(listOf(mark)) }
            } catch (_: OutOfMemoryError) {
                canvasNotice = "Not enough memory for a full-resolution edit. Your drawing is unchanged. Try a smaller canvas or reopen Cyrink."
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                canvasNotice = "Could not finish this canvas edit. Your drawing is unchanged."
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
        val b = MutableStrokeInputBatch()
        fit.outline.forEachIndexed { i, p ->
            b.add(InputToolType.STYLUS, p.x, p.y, 8L * i, pressure = 0.85f)
        }
        return Stroke(
            BrushCatalog.get(brushId).restoreBrush(stroke.brush.colorIntArgb, stroke.brush.size, -1),
            b,
        )
    }

    val isPixelTool get() =
        tool == Tool.Smudge || tool == Tool.Blur || (tool == Tool.Eraser && softEraser)

    /** Begin a continuous raster edit and bake the first dab; the pen's eraser end always erases. */
    fun pixelBegin(screen: ScreenPoint, eraserEnd: Boolean = false) {
        if (deferEffectEdit { pixelBegin(screen, eraserEnd) }) return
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
            pixelTool = if (eraserEnd) Tool.Eraser else tool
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
            canvasNotice = "Not enough memory for a full-resolution edit. Your drawing is unchanged. Try a smaller canvas or reopen Cyrink."
        }
    }

    /** Continue the raster edit, dabbing along the segment from the last point. */
    fun pixelMove(screen: ScreenPoint) {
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
    private fun rasterPt(screen: ScreenPoint, scale: Float) =
        worldPt(screen).let { Pt(it.x * scale, it.y * scale) }

    private fun worldPt(screen: ScreenPoint): Pt = viewport.toWorld(screen.x, screen.y).let { (x, y) -> Pt(x, y) }

    fun shapeDrag(startScreen: ScreenPoint, currentScreen: ScreenPoint) {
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
        textRequest = worldPt(ScreenPoint(screenX, screenY))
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
            -viewport.rotation.toDegrees(), color, textFont, newMarkFrame(),
        )
        edit { history.add(listOf(mark)) }
    }

    var reelGuide: Boolean
        get() = reelGuideState
        set(value) {
            reelGuideState = value
            // Stored per drawing.
            animPrefs.edit().putBoolean("guide-${meta.id}", value).apply()
        }

    /** Insert an emoji sticker at the view centre and hand it over selected. */
    fun addSticker(emoji: String) {
        commitSelection()
        val (sx, sy) = viewport.toWorld(
            insets[0] + (viewW - insets[0] - insets[2]) / 2f,
            insets[1] + (viewH - insets[1] - insets[3]) / 2f,
        )
        // Clamp the centre into the page so the sticker lands inside it; the text
        // baseline then sits a little below that centre.
        val fontSize = minOf(meta.width, meta.height) * .2f
        val half = fontSize / 2
        // With half set to a tenth of the shorter side, the range is never empty for non-negative
        // page sizes.
        val x = sx.coerceIn(half, meta.width - half)
        val y = sy.coerceIn(half, meta.height - half) + fontSize * .35f
        val mark = Mark.Text(
            activeLayerId, emoji, x, y, fontSize, -viewport.rotation.toDegrees(),
            0xFF000000.toInt(), TextFont.Bold, frame = newMarkFrame(),
        )
        edit { history.add(listOf(mark)) }
        tool = Tool.Lasso
        selection = setOf(mark)
        selectionMatrix = Matrix()
        award("sticker")
    }

    /** Rectangle selection mode, remembered between uses. Freehand lasso is the default. */
    var rectSelect: Boolean
        get() = rectSelectState
        set(value) {
            rectSelectState = value
            toolPrefs.edit().putBoolean("rectangle", value).apply()
        }

    /** Abandon a lasso in progress. */
    fun cancelLasso() {
        lassoGeneration++
        lassoAnchor = null
        lassoPoints.clear()
        selectionHint = null
    }
    fun lassoStart(screen: ScreenPoint) {
        // Cancelling first bumps the generation, so a finish still waiting on an earlier lasso is
        // discarded.
        cancelLasso()
        commitSelection()
        val p = worldPt(screen)
        lassoAnchor = p
        // The mode is fixed when the drag starts, so toggling rectSelect during a drag does not
        // change the shape.
        lassoRectangle = rectSelect
        lassoLayer = activeLayerId
        lassoFrame = currentFrame
        lassoPoints += p
    }

    fun lassoAdd(screen: ScreenPoint) {
        val anchor = lassoAnchor ?: return
        val p = worldPt(screen)
        // Skip points that map to infinity or NaN.
        if (!p.x.isFinite() || !p.y.isFinite()) return
        if (lassoRectangle) {
            lassoPoints.clear()
            // In rectangle mode the path is always rebuilt as the four corners spanned by the
            // anchor and the current point.
            lassoPoints += listOf(anchor, Pt(p.x, anchor.y), p, Pt(anchor.x, p.y))
            return
        }
        // A point is kept only when it is at least one screen pixel from the previous one, which
        // limits path size at any zoom.
        if (Geometry.distance(lassoPoints.last(), p) * viewport.scale >= 1f) lassoPoints += p
    }

    fun flipSelection(horizontal: Boolean) {
        val m = selectionMatrix ?: return
        val bounds = selectionBounds() ?: return
        selectionMatrix = Matrix(m).also {
            it.postScale(
                if (horizontal) -1f else 1f,
                if (horizontal) 1f else -1f,
                bounds.centerX(),
                bounds.centerY(),
            )
        }
    }

    fun lassoFinish() {
        val path = lassoPoints.toList()
        // The generation, layer and frame are captured before the state is cleared, so a deferred
        // finish still checks against the values from when the lasso started.
        val generation = lassoGeneration
        val layer = lassoLayer
        val frame = lassoFrame
        lassoPoints.clear()
        lassoAnchor = null
        // Eight screen pixels, converted to world units, is the smallest lasso that counts.
        if (!Geometry.validLasso(path, 8f / viewport.scale)) {
            selectionHint =
                "Draw a loop around the marks you want to select"
            return
        }
        finishLasso(path, generation, layer, frame)
    }

    /** Selects the marks of [layer] in [frame] that lie inside [poly]. Does nothing if the
     *  lasso went stale, and retries later if a pending effect edit has to land first. */
    private fun finishLasso(poly: List<Pt>, generation: Long, layer: Long, frame: Long) {
        // A deferred retry calls this again with the same captured arguments. It is dropped if the
        // lasso was cancelled or the tool, layer or frame changed in the meantime. deferEffectEdit
        // returning true means the retry has been queued.
        if (generation != lassoGeneration || tool != Tool.Lasso ||
            activeLayerId != layer || currentFrame != frame ||
            deferEffectEdit { finishLasso(poly, generation, layer, frame) }
        ) return
        val l = layers.firstOrNull { it.id == layer }
        val picked = if (l?.visible == true) {
            frameMarks(frame).filter {
                it.layerId == layer && when (it) {
                    is Mark.Ink -> Geometry.majorityInside(
                        poly,
                        buildList {
                            val sample = StrokeInput()
                            for (i in 0 until it.stroke.inputs.size) {
                                it.stroke.inputs.populate(i, sample)
                                add(Pt(sample.x, sample.y))
                            }
                        },
                    )
                    is Mark.Text -> Geometry.contains(poly, Pt(it.x, it.y))
                    is Mark.Fill -> fillCenter(it)?.let { c -> Geometry.contains(poly, c) } == true
                }
            }.toSet()
        } else emptySet()
        selection = picked
        // An empty pick leaves no matrix, which turns off moving, flipping and tweening.
        selectionMatrix = if (picked.isEmpty()) null else Matrix()
        selectionHint =
            if (picked.isEmpty()) {
                "Nothing selected · try a larger loop on the active layer"
            } else null
    }

    /** World bounds of the selection; with [moved], the pending selection matrix is applied. */
    fun selectionBounds(moved: Boolean = true): RectF? {
        if (selection.isEmpty()) return null
        // The rectangle starts inverted so the first union sets it outright. If no mark adds
        // anything, it is returned still inverted.
        val bounds = RectF(Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE)
        fun add(x: Float, y: Float, r: Float) = bounds.union(x - r, y - r, x + r, y + r)
        val input = StrokeInput()
        for (m in selection) when (m) {
            is Mark.Ink -> for (i in 0 until m.stroke.inputs.size) {
                m.stroke.inputs.populate(i, input)
                // Effect brushes get a wider margin around each input.
                add(input.x, input.y, m.stroke.brush.size * if (BrushCatalog.get(m.brushId).effect != null) 2.5f else .5f)
            }
            is Mark.Text -> {
                val (w, h) = renderer.textSize(m)
                add(m.x, m.y, max(w, h) / 2)
            }
            is Mark.Fill -> fillBounds(m)?.let { add(it.left, it.top, 0f); add(it.right, it.bottom, 0f) }
        }
        // mapRect returns the axis-aligned box around the transformed rectangle, so a rotated
        // selection has looser bounds.
        if (moved) selectionMatrix?.mapRect(bounds)
        return bounds
    }

    /** [mark] moved by the world-space matrix [m]. A fill is redrawn through it at its own scale. */
    private fun transformed(mark: Mark, m: Matrix): Mark = when (mark) {
        is Mark.Ink -> Mark.Ink(mark.layerId, mark.brushId,
            Stroke(mark.stroke.brush, mark.stroke.inputs.mapped { x, y ->
                val p = floatArrayOf(x, y); m.mapPoints(p); p[0] to p[1]
            }), mark.frame, mark.atop, mark.stabilizer)
        is Mark.Text -> {
            val p = floatArrayOf(mark.x, mark.y)
            m.mapPoints(p)
            val v = FloatArray(9).also { m.getValues(it) }
            Mark.Text(mark.layerId, mark.text, p[0], p[1], mark.size * sqrt(abs(v[0] * v[4] - v[1] * v[3])),
                mark.rotation + atan2(v[3], v[0]).toDegrees(), mark.color, mark.font, mark.frame)
        }
        is Mark.Fill -> {
            val s = mark.scale
            val out = Bitmap.createBitmap((meta.width * s).toInt().coerceAtLeast(1),
                (meta.height * s).toInt().coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            Canvas(out).apply {
                scale(s, s); concat(m); translate(mark.x, mark.y); scale(1f / s, 1f / s)
                drawBitmap(mark.image, 0f, 0f, Paint(Paint.FILTER_BITMAP_FLAG))
            }
            PixelPatch.take(mark.layerId, out, s, mark.frame, mark.atop)
        }
    }

    /** World bounds of [fill]'s painted pixels, or null when it has none. */
    private fun fillBounds(fill: Mark.Fill): RectF? {
        val px = fillBoundsCache.getOrPut(fill.image) {
            val img = fill.image
            val row = IntArray(img.width)
            var l = img.width; var t = img.height; var r = -1; var b = -1
            for (y in 0 until img.height) {
                img.getPixels(row, 0, img.width, 0, y, img.width, 1)
                for (x in row.indices) if (row[x] ushr 24 != 0) { l = minOf(l, x); r = maxOf(r, x); t = minOf(t, y); b = maxOf(b, y) }
            }
            RectF(l.toFloat(), t.toFloat(), r + 1f, b + 1f)
        }
        if (px.isEmpty) return null
        val s = fill.scale
        return RectF(fill.x + px.left / s, fill.y + px.top / s, fill.x + px.right / s, fill.y + px.bottom / s)
    }

    private fun fillCenter(fill: Mark.Fill): Pt? = fillBounds(fill)?.let { Pt(it.centerX(), it.centerY()) }

    /** Whether [screen] hits the selection bounds, with a touch margin. */
    fun isInSelection(screen: ScreenPoint): Boolean {
        val bounds = selectionBounds() ?: return false
        val p = worldPt(screen)
        // Twenty-four screen pixels of touch slop, expressed in world units.
        val slop = 24f / viewport.scale
        return p.x in bounds.left - slop..bounds.right + slop &&
            p.y in bounds.top - slop..bounds.bottom + slop
    }

    fun moveSelection(dxScreen: Float, dyScreen: Float) {
        val m = selectionMatrix ?: return
        val delta = floatArrayOf(dxScreen, dyScreen)
        // mapVectors ignores translation, so only the scale and rotation of the view act on the
        // drag delta.
        screenToWorldMatrix().mapVectors(delta)
        selectionMatrix = Matrix(m).also { it.postTranslate(delta[0], delta[1]) }
    }

    fun transformSelection(panX: Float, panY: Float, zoom: Float, rotateRad: Float, pivotScreen: ScreenPoint) {
        val m = selectionMatrix ?: return
        val pivot = worldPt(pivotScreen)
        val pan = floatArrayOf(panX, panY)
        screenToWorldMatrix().mapVectors(pan)
        selectionMatrix = Matrix(m).also {
            // The scale and rotation pivot on the gesture point in world space, and the pan is
            // applied after them.
            it.postScale(zoom, zoom, pivot.x, pivot.y)
            it.postRotate(rotateRad.toDegrees(), pivot.x, pivot.y)
            it.postTranslate(pan[0], pan[1])
        }
    }

    /** Bakes a pending transform into the marks as one history step and clears the selection. */
    fun commitSelection() {
        val m = selectionMatrix
        // An identity matrix moves nothing, so no history step is recorded for it.
        if (m != null && !m.isIdentity) {
            val moved = selection.associateWith { transformed(it, m) }
            edit { history.replace(moved) }
        }
        selection = emptySet()
        selectionMatrix = null
    }

    /** A moved selection whose marks all sit on the current frame can be tweened. */
    val canTween: Boolean
        get() {
            if (!animationMode || selection.isEmpty()) return false
            val m = selectionMatrix ?: return false
            if (m.isIdentity) return false
            // Tweening needs every selected mark on the current frame, not just some of them.
            return selection.all { it.frame == currentFrame }
        }


    /** One matrix per tween step, from the original pose to the selection matrix. */
    private fun tweenPoses(steps: Int, easing: Easing, squash: Boolean): List<Matrix>? {
        val m = selectionMatrix ?: return null
        if (!canTween) return null
        val bounds = selectionBounds(false) ?: return null
        val values = FloatArray(9)
        m.getValues(values)
        // The sign of this 2×2 determinant shows whether the move mirrors the selection, and
        // sqrt(|det|) is its uniform scale. For example, scale 2 with any rotation gives det 4 and
        // scale 2, while a flip gives a negative det.
        val det = values[0] * values[4] - values[1] * values[3]
        val centre = floatArrayOf(bounds.centerX(), bounds.centerY())
        m.mapPoints(centre)
        val dx = centre[0] - bounds.centerX()
        val dy = centre[1] - bounds.centerY()
        val similarity = Similarity(
            dx, dy, atan2(values[3], values[0]), sqrt(abs(det)),
            bounds.centerX(), bounds.centerY(),
        )
        // When the centre does not move, atan2(0, 0) gives 0, so the squash runs along the x axis.
        val travelDeg = Math.toDegrees(atan2(dy.toDouble(), dx.toDouble())).toFloat()

        // Orientation-preserving moves interpolate as a similarity; a mirrored one
        // blends the matrix entries from the identity instead.
        fun matrixAt(t: Float): Matrix {
            if (det > 0f) {
                val s = similarity.at(t)
                return Matrix().also {
                    // This reorders the similarity values into the row-major 3×3 layout that
                    // Matrix.setValues expects, with a fixed bottom row of 0, 0, 1.
                    it.setValues(floatArrayOf(s[0], s[2], s[4], s[1], s[3], s[5], 0f, 0f, 1f))
                }
            }
            val identity = floatArrayOf(1f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 1f)
            return Matrix().also {
                // Each entry is blended linearly from the identity, so t = 0 is the identity and t
                // = 1 is the full selection matrix.
                it.setValues(FloatArray(9) { i -> identity[i] + (values[i] - identity[i]) * t })
            }
        }

        // Stretches the pose along the direction of travel, keeping its area.
        fun deformed(pose: Matrix, stretch: Float): Matrix {
            val c = floatArrayOf(bounds.centerX(), bounds.centerY())
            pose.mapPoints(c)
            return Matrix(pose).also {
                it.postRotate(-travelDeg, c[0], c[1])
                // The scale is stretch along the travel direction and 1/stretch across it, so the
                // product is 1 and the area is unchanged. The rotations around it align the scale
                // axis with the direction of travel.
                it.postScale(stretch, 1f / stretch, c[0], c[1])
                it.postRotate(travelDeg, c[0], c[1])
            }
        }

        val n = steps.toFloat()
        val poses = (1..steps).map { i ->
            val t = easing.apply(i / n)
            var pose = matrixAt(t)
            if (squash && i != steps) {
                // Stretch grows with how far this step moves in eased time. With linear easing and
                // 4 steps, each step covers 0.25, so 0.25 × 4 × 0.28 = 0.28 and the stretch is
                // 1.28. The result always lies in 1..1.45, and the last step is never stretched.
                pose = deformed(pose, ((t - easing.apply((i - 1) / n)) * n * .28f).coerceIn(0f, .45f) + 1f)
            }
            pose
        }
        if (!squash) return poses
        // Squash into the final pose before settling on it.
        return poses.dropLast(1) + deformed(poses.last(), .72f) + poses.last()
    }

    /** The path of the selection centre through the previewed tween. */
    fun tweenPath(): List<Pair<Float, Float>> {
        val (steps, easing, squash) = tweenPreview ?: return emptyList()
        val bounds = selectionBounds(false) ?: return emptyList()
        val poses = tweenPoses(steps, easing, squash) ?: return emptyList()
        // The path starts at the untransformed centre, then adds one point per pose.
        return listOf(bounds.centerX() to bounds.centerY()) + poses.map { pose ->
            val c = floatArrayOf(bounds.centerX(), bounds.centerY())
            pose.mapPoints(c)
            c[0] to c[1]
        }
    }

    /** The selection drawn at every previewed in-between pose. */
    fun tweenGhosts(): List<List<Mark>> {
        val (steps, easing, squash) = tweenPreview ?: return emptyList()
        val poses = tweenPoses(steps, easing, squash) ?: return emptyList()
        val marks = selection.toList()
        // The final pose is the selection itself, so it gets no ghost.
        return poses.dropLast(1).map { pose -> marks.map { transformed(it, pose) } }
    }

    /** Copies the selection in place, baking the pending move into the originals; the copies
     *  become the selection, offset a little so they show. */
    fun duplicateSelection() {
        val m = selectionMatrix ?: return
        val copies = selection.map { transformed(it, m) }
        commitSelection()
        edit { history.add(copies) }
        selection = copies.toSet()
        selectionMatrix = Matrix().apply { postTranslate(24f / viewport.scale, 24f / viewport.scale) }
    }

    fun deleteSelection() {
        val gone = selection
        selection = emptySet()
        selectionMatrix = null
        if (gone.isNotEmpty()) edit { history.removeWhere { it in gone } }
    }

    /** Turns the selection's move into an animation: one new frame per tween pose after the
     *  current frame, each holding the selection at that pose; the current frame keeps the start. */
    fun tweenSelection(steps: Int, easing: Easing, squash: Boolean) {
        val poses = tweenPoses(steps, easing, squash) ?: return
        val marks = selection.toList()
        selection = emptySet(); selectionMatrix = null; tweenPreview = null
        var at = frames.indexOf(currentFrame)
        val added = poses.flatMap { pose ->
            val id = newFrameId()
            frames.add(++at, id)
            marks.map { transformed(it, pose).onFrame(id) }
        }
        currentFrame = frames[at]
        edit { history.add(added) }
    }

    // ── Playback ────────────────────────────────────────────────────────────

    fun onPlayStart(frameIndexTick: Int) {
        val music = musicPcm
        if (music != null) {
            // The PCM is handed to the sound engine only once per track; later plays just restart
            // it.
            if (!musicPrepared) {
                sound.setMusic(music)
                musicPrepared = true
            }
            // Music starts at the playback position in milliseconds: tick 30 at 12 fps starts at
            // 2500 ms.
            sound.startMusic(frameIndexTick * 1000 / fps, musicVolume)
        }
    }

    fun onPlayTick(f: Long, firstTickOfFrame: Boolean) {
        if (firstTickOfFrame) cues[f]?.let {
            sound.play(it)
        }
    }

    fun onPlayStop() {
        sound.stopMusic()
    }

    // ── Exposure ────────────────────────────────────────────────────────────

    /** Holds are clamped to 1..12; a hold of 1 is stored as no entry. */
    fun changeHold(frame: Long, delta: Int) {
        val next = (holdOf(frame) + delta).coerceIn(1, 12)
        // Dropping the entry for a hold of 1 keeps the map holding only real holds, since a
        // missing frame already counts as one beat.
        if (next == 1) holds.remove(frame) else holds[frame] = next
        changed()
    }

    // ── Loop mode ───────────────────────────────────────────────────────────

    fun cycleLoopMode() {
        // Wraps from the last loop mode back to the first.
        loopMode = LoopMode.entries[(loopMode.ordinal + 1) % LoopMode.entries.size]
        changed()
    }

    /**
     * The playback order as frame ids, with holds and the loop mode applied.
     */
    fun playbackSequence(): List<Long> {
        val ids = frames.toList()
        return app.altatra.engine.Playback
            .sequence(ids.map(::holdOf), loopMode)
            .map { ids[it] }
    }

    /** Moves the selection by [delta] frames, wrapping around at both ends. */
    fun stepFrame(delta: Int) {
        val n = frames.size
        val i = frames.indexOf(currentFrame)
        // Double modulo keeps the index non-negative for a negative delta: with 5 frames at index
        // 0, a delta of -1 gives ((-1 % 5) + 5) % 5 = 4.
        selectFrame(frames[((i + delta) % n + n) % n])
    }

    /** Frames absent from [holds] hold for one beat. */
    fun holdOf(frame: Long): Int = holds[frame] ?: 1

    fun selectFrame(id: Long) {
        cancelLasso(); commitSelection()
        currentFrame = id
    }

    /** An id no frame has, nor the frame that can still be brought back. */
    private fun newFrameId(): Long = (frames + listOfNotNull(deletedFrame?.id)).max() + 1

    /** Adds a frame after the current one and selects it; with [duplicate] it starts with copies
     *  of the current frame's own marks. */
    fun addFrame(duplicate: Boolean) {
        cancelLasso(); commitSelection()
        val id = newFrameId()
        val copies = if (duplicate) history.current.filter { it.frame == currentFrame }.map { it.onFrame(id) } else emptyList()
        frames.add(frames.indexOf(currentFrame) + 1, id)
        currentFrame = id
        if (copies.isNotEmpty()) edit { history.add(copies) } else { revision++; changed() }
    }

    /** Deletes the current frame with its marks, hold and cue; [undoDeleteFrame] brings it back. */
    fun deleteFrame() {
        if (deferEffectEdit { deleteFrame() } || frames.size <= 1) return
        cancelLasso(); commitSelection()
        val id = currentFrame
        val index = frames.indexOf(id)
        deletedFrame = DeletedFrame(index, id, history.current.filter { it.frame == id }, holdOf(id), cues[id])
        frames.removeAt(index)
        holds.remove(id); cues.remove(id)
        // As with a deleted layer, undo must not bring back marks of a frame that is gone.
        history.removeWhere { it.frame == id }
        history.forget()
        currentFrame = frames[(index - 1).coerceAtLeast(0)]
        revision++
        changed()
    }

    fun undoDeleteFrame() {
        val gone = deletedFrame ?: return
        deletedFrame = null
        frames.add(gone.index.coerceAtMost(frames.size), gone.id)
        if (gone.hold > 1) holds[gone.id] = gone.hold
        gone.cue?.let { cues[gone.id] = it }
        currentFrame = gone.id
        if (gone.marks.isNotEmpty()) edit { history.add(gone.marks) } else { revision++; changed() }
    }

    fun dismissDeletedFrame() { deletedFrame = null }

    // ── All-frames layers ───────────────────────────────────────────────────

    /**
     * Toggle whether this layer shows on every frame, moving its marks to match: turning it on
     * moves the marks of the current frame to all frames (frame -1); turning it off moves the
     * all-frames marks onto the current frame.
     */
    fun toggleAllFrames(id: Long) {
        val layer = layers.firstOrNull { it.id == id } ?: return
        val allFrames = layer.allFrames
        val becomingAll = !allFrames
        // The marks are gathered before the layer flag flips, so they are filtered by the old
        // mode.
        val map = history.current
            .filter { it.layerId == id && if (allFrames) it.frame == -1L else it.frame == currentFrame }
            .associateWith { it.onFrame(if (allFrames) currentFrame else -1L) }
        updateLayer(id) { it.copy(allFrames = becomingAll) }
        // With no marks to move, only the flag changes and no history edit is recorded.
        if (map.isNotEmpty()) edit { history.replace(map) }
    }

    // ── Export ──────────────────────────────────────────────────────────────

    /** Renders [frame] so that its longer side is 120 px. */
    fun frameThumbnail(frame: Long): Bitmap {
        // The scale is taken from the longer side, so a 1920×1080 canvas renders at 120/1920 and
        // comes out 120×68.
        val size = max(meta.width, meta.height)
        return renderer.renderBitmap(
            width = meta.width, height = meta.height,
            layers = layers.toList(), marks = frameMarks(frame),
            scale = 120f / size, paper = meta.paper,
        )
    }

    /**
     * Render the looped clip as a GIF or MP4 into the cache and return a shareable URI.
     * A GIF carries no sound. [onProgress] is 0..1, delivered off the main thread.
     */
    suspend fun exportAnimation(
        gif: Boolean,
        watermark: Boolean,
        framing: AnimationExporter.Framing = AnimationExporter.Framing.Fit,
        onProgress: (Float) -> Unit,
    ): Uri = withContext(Dispatchers.Default) {
        val dir = File(getApplication<Application>().cacheDir, "exports").apply { mkdirs() }
        // Characters outside ASCII letters and digits collapse to dashes so the title makes a safe
        // file name.
        val name = "Cyrink-${meta.title.replace(Regex("[^A-Za-z0-9]+"), "-")}-animation"
        val file = File(dir, name + if (gif) ".gif" else ".mp4")

        // Mutable state is read here, once, on the main thread the editing happens on; the
        // encode below then runs off a snapshot it could not see change mid-render.
        val (snap, music) = withContext(Dispatchers.Main) { exportAnimationSnapshot() }

        // Frames absent from the hold map count as a hold of one, as in holdOf.
        val seq = Playback.sequence(snap.frames.map { snap.holds[it] ?: 1 }, LoopMode.valueOf(snap.loop))
        val hasLive = snap.marks.any { it is Mark.Ink && BrushCatalog.get(it.brushId).live }

        // With a live brush, about four seconds of the loop are baked, rounded up to whole loops;
        // otherwise each frame is encoded once.
        val fpsOut = snap.fps
        // A live bake covers about four seconds rounded up to whole loops: at 12 fps with a 5-step
        // sequence, (48 + 4) / 5 = 10 loops, so 50 sub-frames and the loop closes cleanly.
        val subFrames = if (hasLive) ((fpsOut * 4 + seq.size - 1) / seq.size) * seq.size else snap.frames.size
        val animSeq = if (hasLive) List(subFrames) { snap.frames[seq[it % seq.size]] } else snap.frames

        // One deferred render per output frame, taking the scale; live brushes also get their
        // phase through the baked loop.
        val renders = animSeq.mapIndexed { i, f ->
            { t: Float ->
                renderer.renderBitmap(
                    width = snap.meta.width, height = snap.meta.height, layers = snap.layers,
                    marks = snap.marks.filter { it.visibleIn(f) },
                    scale = t, paper = snap.meta.paper,
                    motionTime = if (hasLive) i * 4f / subFrames else 0f,
                )
            }
        }
        // A live bake already repeats frames in animSeq, so it is indexed one-to-one; otherwise
        // animSeq is the distinct frames and seq picks them in playback order with holds and
        // looping applied.
        val expIdx = if (hasLive) animSeq.indices.toList() else seq

        // Each cue is rendered once and placed at the output frame where it starts; a frame
        // repeated in a live bake sounds only on its first copy.
        val soundPlan = if (!gif && (snap.cues.isNotEmpty() || music != null)) {
            val rendered = HashMap<Sfx, ShortArray>()
            val firedAt = animSeq.withIndex().mapNotNull { (i, f) ->
                val sfx = if (hasLive && i > 0 && animSeq[i - 1] == f) null else snap.cues[f]?.let { Sfx.valueOf(it) }
                // Each distinct sound is rendered once and shared by every output frame that fires
                // it.
                sfx?.let { i to rendered.getOrPut(it) { it.render() } }
            }.toMap()
            AnimationExporter.SoundPlan(firedAt, music, snap.musicVolume)
        } else null

        // The coroutine context is captured so the encoder callbacks can check for cancellation
        // from inside the encode.
        val job = coroutineContext
        DebugFaults.check("export")
        ExportFile.produce(file) { out ->
            AnimationExporter(snap.meta.width, snap.meta.height, snap.fps, watermark, framing, soundPlan)
                .export(out, gif, renders, expIdx,
                    checkActive = { job.ensureActive() },
                    onProgress = { job.ensureActive(); onProgress(it) })
            // A cancel that lands after the last progress callback still stops the export before
            // the file is published.
            job.ensureActive()   // cancel during the encode, not just before it
        }

        // Runs on the main thread because it touches state the editor reads.
        withContext(Dispatchers.Main) { exportAnimationAward() }

        FileProvider.getUriForFile(
            getApplication<Application>(), "${getApplication<Application>().packageName}.files", file,
        )
    }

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
        val s = minOf(1f, PIXEL_RESOLUTION / maxOf(meta.width, meta.height))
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
        val s = minOf(1f, PIXEL_RESOLUTION / maxOf(meta.width, meta.height))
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
            previewAdjust(po, ad, src)
            // The result is written into the existing override bitmap, so po.bitmap must keep the
            // size of adjustSource; revision++ makes the canvas redraw it.
            revision++
        }
    }

    /**
     * Bake the adjusted raster into the layer once the preview finishes: the layer's
     * marks visible in this frame are replaced by one [Mark.Fill].
     */
    fun applyAdjust() {
        val po = pixelOverride ?: return
        // Taken out of adjustJob, so the panel's close (cancelAdjust) right after Apply can't cancel it.
        val preview = adjustJob.also { adjustJob = null }
        viewModelScope.launch {
            // Apply waits for the last preview so the baked bitmap holds the final adjusted
            // pixels, not a half-written or stale one.
            preview?.join()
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
                    (0..60).map { sample ->
                        val t = sample / 60f
                        val x = meta.width * (0.04f + 0.30f * t)
                        // The sign flips every 10 samples and the offset ramps from 0 to 0.9 of a
                        // quarter row, giving a sawtooth zigzag.
                        val wob = if (sample / 10 % 2 == 0) -1 else 1
                        val yy = y + wob * rowH * 0.25f * (sample % 10) / 10f
                        Triple(x, yy, 0.2f + 0.8f * t)
                    }
                val loopPts: List<Triple<Float, Float, Float>> =
                    (0..30).map { sample ->
                        val t = sample / 30f
                        Triple(meta.width * 0.50f, y - rowH * 0.35f + rowH * 0.70f * t, 0.8f)
                    }
                val dotPts: List<Triple<Float, Float, Float>> =
                    (0..12).map { sample ->
                        val t = sample / 12f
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
        animationMode = true; fps = SampleAnimations.FPS
        // Frame ids 0..59 replace the old timeline; at 12 fps this plays for 5 seconds.
        frames.clear(); frames.addAll((0L until SampleAnimations.FRAMES.toLong()).toList()); currentFrame = 0L
        edit { history.add(SampleAnimations.build(kind, meta.width.toFloat(), meta.height.toFloat(), activeLayerId)) }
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
        // Marks keep their place in history but change layer; the history is then forgotten so undo
        // cannot bring back marks on the removed layer.
        if (adopted.isNotEmpty()) history.replace(adopted)
        history.forget()
        layers.removeAt(index)
        activeLayerId = below; revision++; changed()
    }

    // ---- layers -----------------------------------------------------------

    fun renameLayer(id: Long, name: String) {
        if (name.isBlank()) return
        // Names are trimmed and capped at 24 characters; blank names are ignored by the check
        // above.
        updateLayer(id) { it.copy(name = name.trim().take(24)) }
    }

    fun deleteLayer(id: Long) {
        // A layer delete issued during an effect edit is deferred and replayed later; the last
        // remaining layer is never deleted.
        if (deferEffectEdit { deleteLayer(id) } || layers.size <= 1) return
        val idx = layers.indexOfFirst { it.id == id }
        if (idx < 0) return
        layers.removeAt(idx)
        // History entries for the removed layer are dropped with it, and the history is then
        // forgotten so undo cannot bring back marks from a layer that no longer exists.
        history.removeWhere { it.layerId == id }
        history.forget()
        // Focus moves to the layer below, or to the new first layer when index 0 was deleted.
        if (activeLayerId == id) activeLayerId = layers[(idx - 1).coerceAtLeast(0)].id
        revision++
        changed()
    }

    fun updateLayer(id: Long, change: (Layer) -> Layer) {
        val i = layers.indexOfFirst { it.id == id }
        if (i >= 0) {
            layers[i] = change(layers[i])
            revision++
            changed()
        }
    }

    fun toggleVisible(id: Long) = updateLayer(id) { it.copy(visible = !it.visible) }

    fun setLayerOpacity(id: Long, value: Float) = updateLayer(id) { it.copy(opacity = value) }

    fun setLayerBlend(id: Long, blend: LayerBlend) = updateLayer(id) { it.copy(blend = blend) }

    fun moveLayer(id: Long, up: Boolean) {
        val i = layers.indexOfFirst { it.id == id }
        // Moving up means a higher index; a move past either end does nothing.
        val target = if (up) i + 1 else i - 1
        if (i < 0 || target !in layers.indices) return
        val moved = layers.removeAt(i)
        layers.add(target, moved)
        revision++
        changed()
    }

    /**
     * Scaled so the longer side becomes 96 px, for example 96 / 1920 = 0.05 on a 1920×1080 canvas.
     */
    fun layerThumbnail(id: Long): Bitmap =
        renderer.renderBitmap(
            meta.width, meta.height, layers.toList(), frameMarks(currentFrame),
            96f / maxOf(meta.width, meta.height), meta.paper, onlyLayer = id,
        )

    // ---- mutation routing (history + effects) ------------------------------

    private fun edit(block: () -> Unit) {
        if (deferEffectEdit(block)) return
        editNow(block)
    }

    internal fun editNow(block: () -> Unit) {
        block()
        revision++
        changed()
    }

    internal fun changed() {
        edits++
        saveJob?.cancel()
        // While backgrounded the write starts at once, because the process may be stopped before a
        // delayed save would fire.
        if (backgrounded) persist() else saveJob = viewModelScope.launch {
            // Debounce: every change cancels the pending job, so a burst of edits leads to one
            // write 1.2 s after the last edit.
            delay(1_200)
            persist()
        }
    }

    internal fun snapshot(): DocSnapshot = DocSnapshot(
        meta = meta.copy(modifiedMs = System.currentTimeMillis()),
        layers = layers.toList(),
        marks = history.current.toList(),
        frames = frames.toList(),
        fps = fps,
        holds = holds.toMap(),
        loop = loopMode.name,
        cues = cues.mapValues { it.value.name },
        musicName = musicName,
        musicVolume = musicVolume,
        musicKey = musicKey,
    )

    // All saves go through one mutex; a save whose edit count is not newer
    // than the last written one is skipped.

    private fun persist(): Deferred<Boolean>? {
        if (!loaded) return null
        val s = snapshot()
        // The edit count is captured together with the snapshot, so a write records exactly the
        // edits that snapshot contains.
        val gen = edits
        // Keep the stored per-drawing animation flag in sync with animationMode.
        val on = animPrefs.getStringSet("on", emptySet())!!
        val shouldBeOn = animationMode
        if (shouldBeOn != (meta.id in on)) {
            animPrefs.edit().putStringSet("on", if (shouldBeOn) on + meta.id else on - meta.id).apply()
        }
        // Coach mark: a drawing that has any ink at all counts as 'started'.
        if (s.marks.isNotEmpty()) award("first-drawing")
        return Persistence.scope.async {
            writeLock.withLock {
                // Saves are queued behind one mutex, so an older snapshot can reach this point
                // after a newer one was written; the generation check stops it from overwriting
                // newer data.
                if (gen <= written) return@withLock true // a later save already won
                try {
                    // The thumbnail shows the first frame.
                    val frame = s.frames.first()
                    val w = s.meta.width
                    val h = s.meta.height
                    val marks = s.marks.filter { it.visibleIn(frame) }
                    // The saved thumbnail uses a 480 px long side and only the marks visible in
                    // the first frame.
                    val bmp = renderer.renderBitmap(w, h, s.layers, marks,
                        480f / maxOf(s.meta.width, s.meta.height),
                        s.meta.paper)
                    store.save(s, bmp)
                    // Raised only after store.save returns, so a failed write leaves the
                    // generation eligible for the next attempt.
                    written = gen
                    withContext(Dispatchers.Main) { applySnapshotMeta(s) }
                    true
                } catch (c: CancellationException) {
                    throw c // cancellation is not a write failure
                } catch (e: Exception) {
                    Log.w("Cyrink", "save failed", e)
                    withContext(Dispatchers.Main) { showSaveError() }
                    false
                }
            }
        }
    }

    /**
     * Commits pending effects, flushes the document to disk and waits for the write.
     */
    suspend fun saveNow(): Boolean {
        // Commit any still-uncommitted effect cards, then wait for the ones
        // already in flight.
        for (card in pendingEffects.toList()) queueEffectCommit(card)
        awaitEffectCommits()
        // Saving with effects still open would store a document that lacks their results.
        if (pendingEffects.isNotEmpty()) return false // effects still pending
        saveJob?.cancel()
        val pending = persist()
        // With no write started (not loaded yet), the result is whether the last recorded save
        // succeeded.
        return pending?.await() ?: (saveError == null)
    }

    /** Starts another save attempt. */
    fun retrySave() { viewModelScope.launch { saveNow() } }

    /** Leaving the editor or the app: write what's pending, stop writing. */
    fun flush() {
        cancelSingleDrags()
        // Set before writing so that nothing starts a new save after leaving.
        backgrounded = true
        // Writes only when there are edits newer than the last write; the running save is
        // cancelled first so it does not overlap this one.
        if (edits > written) {
            saveJob?.cancel()
            persist()
        }
    }

    fun foreground() { backgrounded = false }

    /** Hand the composited frame back as a shareable file. */
    suspend fun exportPng(): Uri = withContext(Dispatchers.Default) {
        // The export setup runs on the main thread before the frame is rendered off it.
        withContext(Dispatchers.Main) { exportPngWait() }
        val img = renderer.renderBitmap(meta.width, meta.height, layers.toList(),
            frameMarks(currentFrame), 1f, meta.paper)
        val dir = File(getApplication<Application>().cacheDir, "exports").apply { mkdirs() }
        val file = File(dir, "Cyrink-${meta.title.replace(Regex("[^A-Za-z0-9]+"), "-")}.png")
        // Captured here so the checks inside the produce block still see this coroutine's
        // cancellation, whatever context that block runs in.
        val ctx = coroutineContext
        try {
            app.altatra.DebugFaults.check("export")
            ExportFile.produce(file) { target ->
                ctx.ensureActive()
                target.outputStream().use { out ->
                    check(img.compress(Bitmap.CompressFormat.PNG, 100, out))
                }
                // Checked again after the bytes are written, so a cancel that arrives during
                // compression still aborts before the file is handed out.
                ctx.ensureActive()
            }
        } finally { img.recycle() }
        FileProvider.getUriForFile(
            getApplication(), "${getApplication<Application>().packageName}.files", file)
    }

    /** Hand the whole drawing back as an MP4 replay. */
    suspend fun exportTimelapse(
        watermark: Boolean,
        onProgress: (Float) -> Unit,
        options: app.altatra.export.TimelapseExporter.Options =
            app.altatra.export.TimelapseExporter.Options(),
    ): Uri = withContext(Dispatchers.Default) {
        val dir = File(getApplication<Application>().cacheDir, "exports")
        dir.mkdirs()
        withContext(Dispatchers.Main) { exportTimelapseWait() }
        val file = File(dir, "Cyrink-${meta.title.replace(Regex("[^A-Za-z0-9]+"), "-")}-timelapse.mp4")
        val ctx = coroutineContext
        DebugFaults.check("export")
        ExportFile.produce(file) { target ->
            TimelapseExporter(renderer).export(
                target, meta.width, meta.height, meta.paper,
                layers.toList(), frameMarks(currentFrame),
                options.copy(watermark = watermark),
                onProgress = {
                    ctx.ensureActive()
                    onProgress(it)
                },
            ) { ctx.ensureActive() }
            ctx.ensureActive()
        }
        // Reached only when the export finished without a cancel or a failure.
        withContext(Dispatchers.Main) { exportTimelapseAward() }
        FileProvider.getUriForFile(
            getApplication(), "${getApplication<Application>().packageName}.files", file)
    }

    override fun onCleared() {
        backgrounded = true
        cancelEffectStroke()
        if (soundLazy.isInitialized()) sound.release()
        saveJob?.cancel()
        // Same rule as flush: write only when edits are ahead of what has been written.
        if (edits > written) persist()
    }

    sealed interface ImportResult {
        data object Ok : ImportResult
        data object Unreadable : ImportResult
        data object StorageFailed : ImportResult
    }
}

private const val PIXEL_RESOLUTION = 4096f

private const val FILL_RESOLUTION = 1600f

/**
 * Converts radians to degrees through Double, then narrows back to Float.
 */
private fun Float.toDegrees(): Float = Math.toDegrees(toDouble()).toFloat()
