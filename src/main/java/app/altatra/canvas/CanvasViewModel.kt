package app.altatra.canvas

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.RectF
import android.graphics.Typeface
import android.os.Build
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.AndroidViewModel
import app.altatra.brushes.BrushCatalog
import app.altatra.doc.CanvasPreset
import app.altatra.doc.DocRenderer
import app.altatra.doc.DrawingMeta
import app.altatra.doc.DrawingStore
import app.altatra.doc.EffectDraft
import app.altatra.doc.Layer
import app.altatra.doc.Mark
import app.altatra.doc.TextFont
import app.altatra.engine.History
import app.altatra.engine.LoopMode
import app.altatra.engine.PixelBrush
import app.altatra.engine.Pt
import app.altatra.engine.Sfx
import app.altatra.engine.ShapeKind
import app.altatra.engine.SymmetryMode
import app.altatra.engine.Viewport
import java.lang.ref.WeakReference
import java.util.LinkedHashMap
import java.util.WeakHashMap
import kotlinx.coroutines.Job
import kotlinx.coroutines.sync.Mutex

/**
 * Editor state for the drawing canvas: the document and its layers, tools and brushes,
 * animation frames and sound, selection and workspace settings.
 */
class CanvasViewModel(app: Application) : AndroidViewModel(app) {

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
            TextFont.Script -> app.altatra.designsystem.R.font.pacifico
            else -> app.altatra.designsystem.R.font.outfit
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
    var beats by mutableStateOf(emptyList<Long>())
    /**
     * Created on first sound use, so no sound preview is built for drawings that never play sound.
     */
    private val soundLazy: Lazy<SoundPreview> = lazy { SoundPreview(getApplication()) }
    var deletedFrame by mutableStateOf<Long?>(null)
    var playFrame by mutableStateOf<Long?>(null)

    // Drawing aids
    var stabilizer by mutableIntStateOf(1)
    var snapArmed by mutableStateOf(false)
    private var recognizeOnLiftState by mutableStateOf(workspacePrefs.getBoolean("recognize-on-lift", true))
    private val inkGestures = ArrayDeque<InkGesture>()
    var stroking by mutableStateOf(false)
    var fillGaps by mutableIntStateOf(1)
    var reference by mutableStateOf<Bitmap?>(null)
    var adjust by mutableStateOf<Adjustment?>(null)
    var softEraser by mutableStateOf(false)

    // Pixel tools
    var pixelStrength by mutableFloatStateOf(0.6f)
    var pixelOverride by mutableStateOf<Bitmap?>(null)
    var pixelTick by mutableIntStateOf(0)
    private var pixelTool = Tool.Smudge

    // Shapes, text and selection
    var shapeKind by mutableStateOf(ShapeKind.Ellipse)
    var shapeDraft by mutableStateOf<ShapeDraft?>(null)
    var textRequest by mutableStateOf<TextRequest?>(null)
    var textFont by mutableStateOf(TextFont.Bold)
    val lassoPoints = mutableStateListOf<Pt>()
    var selection by mutableStateOf(emptySet<Mark>())
    var selectionMatrix by mutableStateOf<Matrix?>(null)
    var colorsCollapsed by mutableStateOf(false)
    var busy by mutableStateOf(false)

    // Lessons
    var lesson by mutableStateOf<Lesson?>(null)
    var lessonStep by mutableIntStateOf(0)
    var showGuides by mutableStateOf(true)
    var lessonDone by mutableStateOf(false)
    var newBadge by mutableStateOf<String?>(null)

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
    var tweenPreview by mutableStateOf<List<Mark>?>(null)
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
            if (workspaceViewSize == viewW to viewH) setViewport(it) else fitToScreen()
        }
        // Cleared either way so a later call, without a fresh entry into focus, does nothing.
        workspaceViewport = null
    }

}
