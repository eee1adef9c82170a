package app.altatra.canvas

import android.app.Application
import android.content.SharedPreferences
import android.graphics.Matrix
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.ink.brush.Brush
import androidx.ink.brush.InputToolType
import androidx.ink.strokes.Stroke
import androidx.lifecycle.AndroidViewModel
import app.altatra.Persistence
import app.altatra.brushes.BrushCatalog
import app.altatra.brushes.BrushSpec
import app.altatra.brushes.WetEffectStroke
import app.altatra.doc.EffectDraft
import app.altatra.doc.Layer
import app.altatra.doc.Mark
import app.altatra.doc.PaintMode
import app.altatra.engine.History
import java.util.UUID
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class CanvasViewModel(app: Application) : AndroidViewModel(app) {
    private val layers: SnapshotStateList<Layer>

    private val history: History<Mark>

    /** Recent colours, newest first. */
    private val recentColors: SnapshotStateList<Int>

    /** Persists [recentBrushes] (most recent first). */
    private val brushPrefs: SharedPreferences
    private val recentBrushes: SnapshotStateList<String>
    private val presetStore: BrushPresetStore

    /** User presets, at most 100. */
    val customBrushes: SnapshotStateList<BrushPreset>

    /** The effect stroke being painted, or null. One at a time. */
    var effectDraft: EffectDraft? by mutableStateOf(null)
        private set

    /** Bumped on every change to the live effect stroke. */
    var effectTick by mutableIntStateOf(0)
        private set

    /** Finished effect strokes waiting to be committed. Newest last. */
    val pendingEffects: SnapshotStateList<EffectDraft>

    /** The commit job of each queued draft. */
    internal val effectJobs: LinkedHashMap<EffectDraft, Job>

    /** Last job in the ordered commit queue; each job waits for the one before it. */
    private var effectOrderingTail: Job? = null
    internal var applyingOrderedEdit = false

    // Marks in the history, mapped to what keepOriginalStroke swaps them for.
    private var shapeOriginals: Map<Mark, Mark> by mutableStateOf(emptyMap())

    /** Selects [spec], remembers it among the recent brushes, applies its default size and switches to the brush. */
    fun selectBrush(spec: BrushSpec) {
        cancelEffectStroke() // drops any live effect stroke
        recentBrushes.remove(spec.id)
        recentBrushes.add(0, spec.id)
        // Keeps at most 6 recent brushes, dropping the oldest from the end.
        while (recentBrushes.size > 6) recentBrushes.removeAt(recentBrushes.lastIndex)
        // Stored as a comma-joined id list in "recent".
        brushPrefs.edit().putString("recent", recentBrushes.joinToString(",")).apply()
        setBrushSpec(spec)
        // Applied after setBrushSpec so the spec's default size overrides any size it would keep.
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
            alphaLocked = activeAlphaLocked,
            stab = stabilizer,
            symMatrices = symmetry.copies(meta.width, meta.height).map { affine ->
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
            pixel = paintMode == PaintMode.Pixel,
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
                tail.join()
                // The flag makes a nested deferEffectEdit from inside the action return false and
                // run at once instead of queueing behind itself.
                applyingOrderedEdit = true
                try { action() } finally { applyingOrderedEdit = false }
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
            commitEffectStroke(draft)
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
}
