package app.altatra.canvas

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import app.altatra.Persistence
import app.altatra.designsystem.tr
import app.altatra.doc.CanvasPreset
import app.altatra.doc.DrawingMeta
import app.altatra.doc.DrawingStore
import app.altatra.doc.Layer
import app.altatra.doc.Mark
import app.altatra.doc.PaintMode
import app.altatra.doc.ProjectKind
import app.altatra.doc.TextFont
import app.altatra.engine.History
import app.altatra.engine.LoopMode
import app.altatra.engine.Pt
import app.altatra.engine.ShapeKind
import app.altatra.engine.Viewport
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock

class CanvasViewModel(application: android.app.Application) : AndroidViewModel(application) {
    internal val store = DrawingStore(application)

    /** Edit counter; [written] holds its value at the last save. */
    private var edits = 0L
    private var loaded = false
    internal var musicKey: String? = null
    internal var musicPcm: ShortArray? = null

    val layers = mutableStateListOf<Layer>()
    private val history = History<Mark>(emptyList(), this) { pixelTick++ }
    /** Weak references to the bitmaps of fill marks. */
    internal val pixelPaintImages = mutableListOf<java.lang.ref.WeakReference<android.graphics.Bitmap>>()
    /** Frame ids in playback order. */
    val frames = mutableStateListOf<Long>()
    val holds = mutableStateMapOf<Long, Int>()
    /** Frame id → sound cue. */
    val cues = mutableStateMapOf<Long, app.altatra.engine.Sfx>()
    /** Finished ink gestures, oldest first. */
    private val inkGestures = ArrayDeque<InkGesture>()
    private var activeInkGesture: InkGesture? = null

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

    private val strokingState = mutableStateOf(false)
    var stroking: Boolean get() = strokingState.value; set(value) { strokingState.value = value }
    /** Counter bumped when pixel paint changes. */
    var pixelTick by mutableIntStateOf(0)
        internal set

    private val fillGapsState = mutableIntStateOf(0)
    var fillGaps: Int get() = fillGapsState.intValue; set(value) { fillGapsState.intValue = value }

    /** Reference image overlay. */
    private val referenceState = mutableStateOf<Bitmap?>(null)
    var reference: Bitmap? get() = referenceState.value; set(value) { referenceState.value = value }

    private val adjustState = mutableStateOf(Adjust(0f, 0f, 0f, 0f))
    var adjust: Adjust get() = adjustState.value; private set(value) { adjustState.value = value }

    private val softEraserState = mutableStateOf(false)
    var softEraser: Boolean get() = softEraserState.value; set(value) { softEraserState.value = value }

    private val pixelStrengthState = mutableFloatStateOf(0.5f)
    var pixelStrength: Float get() = pixelStrengthState.floatValue; set(value) { pixelStrengthState.floatValue = value }

    /** Per-stroke pixel colour override. */
    private val pixelOverrideState = mutableStateOf<app.altatra.doc.PixelOverride?>(null)
    var pixelOverride: app.altatra.doc.PixelOverride? get() = pixelOverrideState.value
        private set(value) { pixelOverrideState.value = value }

    /** Shape drawn by the shape tool. */
    private val shapeKindState = mutableStateOf(ShapeKind.Rectangle)
    var shapeKind: ShapeKind get() = shapeKindState.value; set(value) { shapeKindState.value = value }

    /** Shape-tool drag in progress: world-space anchor corners. */
    private val shapeDraftState = mutableStateOf<Pair<Pt, Pt>?>(null)
    var shapeDraft: Pair<Pt, Pt>? get() = shapeDraftState.value; private set(value) { shapeDraftState.value = value }

    private val textRequestState = mutableStateOf<Pt?>(null)
    var textRequest: Pt? get() = textRequestState.value; set(value) { textRequestState.value = value }
    private val textFontState = mutableStateOf(TextFont.entries.first())
    var textFont: app.altatra.doc.TextFont get() = textFontState.value; set(value) { textFontState.value = value }

    /** Lasso selection: world-space path being drawn. */
    private val lassoPoints = androidx.compose.runtime.mutableStateListOf<Pt>()
    val lassoPath: List<Pt> get() = lassoPoints

    /** Selected marks, with the matrix applied to them while transforming. */
    private val selectionState = mutableStateOf<Set<Mark>>(emptySet())
    var selection: Set<Mark> get() = selectionState.value; private set(value) { selectionState.value = value }
    private val selectionMatrixState = mutableStateOf<android.graphics.Matrix?>(null)
    var selectionMatrix: android.graphics.Matrix? get() = selectionMatrixState.value; private set(value) { selectionMatrixState.value = value }

    /** Whether the colour panel is collapsed. */
    private val colorsCollapsedState = mutableStateOf(false)
    var colorsCollapsed: Boolean get() = colorsCollapsedState.value; set(value) { colorsCollapsedState.value = value }
    private var canvasEditJob: kotlinx.coroutines.Job? = null
    fun cancelCanvasEdit() { canvasEditJob?.cancel() }
    private val busyState = mutableStateOf(false)
    var busy: Boolean get() = busyState.value; private set(value) { busyState.value = value }

    /** The lesson being run, or null in free mode. */
    private val lessonState = mutableStateOf<app.altatra.learn.Lesson?>(null)
    var lesson: app.altatra.learn.Lesson? get() = lessonState.value; private set(value) { lessonState.value = value }
    private val lessonStepState = mutableIntStateOf(0)
    var lessonStep: Int get() = lessonStepState.intValue; private set(value) { lessonStepState.intValue = value }
    /** Whether lesson guides are shown. */
    private val showGuidesState = mutableStateOf(false)
    var showGuides: Boolean get() = showGuidesState.value; set(value) { showGuidesState.value = value }
    /** True when the student reached the end of the lesson. */
    private val lessonDoneState = mutableStateOf(false)
    var lessonDone: Boolean get() = lessonDoneState.value; set(value) { lessonDoneState.value = value }
    /** The most recently earned badge, or null. */
    private val newBadgeState = mutableStateOf<app.altatra.learn.Badge?>(null)
    var newBadge: app.altatra.learn.Badge? get() = newBadgeState.value; set(value) { newBadgeState.value = value }

    fun nextStep() {
        val l = lesson ?: return
        // Steps advance until the last index; calling nextStep on the last step finishes the
        // lesson instead of moving past it.
        if (lessonStep < l.steps.lastIndex) {
            lessonStep++
            applyFrameAction(l.steps[lessonStep].frame)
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
            setFpsState(doc.fps)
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
            setMusicVolumeState(doc.musicVolume)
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
            setCurrentFrame(frames.first())
            // Animation mode is on for animation projects, for any drawing with more than one
            // frame, or when the drawing's id is in the "on" set of the animation preferences.
            animationMode = meta.kind == ProjectKind.Animation || frames.size > 1 || animPrefs.getStringSet("on", emptySet())!!.contains(meta.id)
        } else {
            meta = DrawingMeta(drawingId ?: store.newId(), title, customSize?.width ?: preset.width, customSize?.height ?: preset.height, System.currentTimeMillis(), kind = projectKind)
            animationMode = projectKind == ProjectKind.Animation
            layers.add(Layer(1L, tr("Sketch")))
            layers.add(Layer(2L, tr("Color")))
        }
        setReelGuideState(animPrefs.getBoolean("guide-" + meta.id, false))
        // The top layer starts active.
        setActiveLayerId(layers.last().id)
        // The first lesson step's frame action runs only for a new drawing, since an opened
        // drawing already carries its own frames.
        if (doc == null) lesson?.steps?.firstOrNull()?.let { applyFrameAction(it.frame) }
        revision++
    }

    private var viewW = 0f; private var viewH = 0f
    private var fitInsetsInitialized = false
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

    /** Insets the drawing is fitted within: left, top, right, bottom. */
    private var insets = FloatArray(4)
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

    private val brushPrefs: SharedPreferences = application.getSharedPreferences("brushes", Context.MODE_PRIVATE)
    val favoriteBrushes = mutableStateListOf<String>()
    val recentBrushes = mutableStateListOf<String>()

    /** Value of [edits] at the last save; writes are serialized by [writeLock]. */
    @Volatile private var written = 0L
    private val writeLock = kotlinx.coroutines.sync.Mutex()
}
