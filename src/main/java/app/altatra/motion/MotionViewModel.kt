/*
 * Holds the open motion project and its editor state as Compose-observable properties, and turns
 * UI gestures into new immutable MotionScene values. Committed edits funnel through change(),
 * which validates the next scene, pushes the previous one onto a 50-entry undo stack, clears redo
 * and starts an asynchronous save; update() and most editing commands reach change() through it
 * after a lock check. Drag gestures are split in three: beginDrag() remembers the scene, preview()
 * swaps in intermediate scenes without history, and finishDrag() restores the start and commits
 * the last preview as one undo step. Saves run one at a time under a mutex on the IO dispatcher,
 * and saved only turns true when the written snapshot is still the current scene.
 */
package app.altatra.motion

import android.app.Application
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.altatra.designsystem.AppStrings
import app.altatra.designsystem.tr
import app.altatra.engine.Easing
import app.altatra.engine.MotionAudio
import app.altatra.engine.MotionCue
import app.altatra.engine.MotionEvaluation
import app.altatra.engine.MotionKey
import app.altatra.engine.MotionMatrix
import app.altatra.engine.MotionMorphKey
import app.altatra.engine.MotionMorphs
import app.altatra.engine.MotionObject
import app.altatra.engine.MotionPaths
import app.altatra.engine.MotionPresets
import app.altatra.engine.MotionProperty
import app.altatra.engine.MotionScene
import app.altatra.engine.MotionTrack
import app.altatra.engine.NodeKind
import app.altatra.engine.Pt
import app.altatra.engine.VectorEditing
import app.altatra.engine.VectorKind
import app.altatra.engine.VectorNode
import app.altatra.engine.VectorShapes
import app.altatra.learn.Achievements
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import java.util.UUID
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.sin

class MotionViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * Backing storage for the project; audioSamples delegates to it.
     */
    internal val store = MotionStore(app)
    /**
     * Serialises the coroutines launched by save() so only one write runs at a time.
     */
    private val lock = Mutex()
    var scene: MotionScene? by mutableStateOf(null)
        private set
    var projects: List<MotionScene> by mutableStateOf(emptyList())
        private set
    /**
     * Raw selection id behind the selected property; other code reads and writes it through that
     * property's accessors.
     */
    private var selection: Long? by mutableStateOf(null)
    /**
     * Set by close() when edits are pending; the save coroutine then closes the project once its
     * write succeeds for the scene still shown.
     */
    private var closeAfterSave = false
    /**
     * Candidate ids under the last tap from selectAt(); overlapScene and overlapTime record the
     * scene and playhead they were computed for.
     */
    private var overlapIds by mutableStateOf<List<Long>>(emptyList())
    private var overlapScene: MotionScene? = null
    private var overlapTime = 0L
    /**
     * Returns the candidates only while the scene and playhead are the same as when they were
     * computed; any edit or time change makes the list empty, so stale ids are never offered.
     */
    val overlapChoices get() = if (scene == overlapScene && time == overlapTime) overlapIds else emptyList()
    var time by mutableLongStateOf(0L)
    var playing by mutableStateOf(false)
    var mode by mutableStateOf("Move")
    var notice by mutableStateOf<String?>(null)
    var autoKey by mutableStateOf(false)
    var advanced by mutableStateOf(false)
    var onionSkin by mutableStateOf(false)
    var property by mutableStateOf(MotionProperty.X)
    var error by mutableStateOf<String?>(null)
    var saved by mutableStateOf(true)
        private set
    var undoCount by mutableIntStateOf(0)
        private set
    var redoCount by mutableIntStateOf(0)
        private set
    /**
     * Snapshots of earlier scenes, newest last; change() drops the oldest once more than 50 are
     * held.
     */
    private val undo = ArrayDeque<MotionScene>()
    private val redo = ArrayDeque<MotionScene>()
    /**
     * Scene at the start of a drag; non-null only between beginDrag() and finishDrag().
     */
    private var dragStart: MotionScene? = null
    /**
     * One keyframe and the property it came from, filled by copyKey() and read by pasteKey().
     */
    var copied: Pair<MotionProperty, MotionKey>? = null
        private set

    /**
     * Id of the object being edited in isolation, or null; hit testing in selectAt() is limited to
     * it.
     */
    var isolated by mutableStateOf<Long?>(null)
        private set
    var selected: Long?
        get() = selection
        set(value) {
            // A different selection drops the selected point, since node ids belong to one object.
            if (selection != value) selectedNode = null
            // Isolation ends only when the new selection is not inside the isolated object as
            // VectorEditing.within reports it; a null selection keeps isolation.
            if (value != null && isolated?.let { current -> scene?.let { !VectorEditing.within(it, value, current) } } == true) {
                isolated = null
            }
            selection = value; playing = false
        }

    fun select(id: Long?) {
        selected = id
        playing = false
    }

    /**
     * Toggles isolation on the selected object: isolating the same object again exits.
     */
    fun isolate() {
        val current = selected ?: return
        isolated = if (isolated == current) null else current
        playing = false
    }
    fun exitIsolation() { isolated = null; playing = false }
    /**
     * False when no scene is open or nothing is selected; otherwise the lock as
     * VectorEditing.locked computes it for the selection.
     */
    fun effectiveLocked(): Boolean = scene?.let { s -> selected?.let { VectorEditing.locked(s, it) } } ?: false
    fun toggleLock() {
        val current = objectNow() ?: return
        val currentScene = scene ?: return
        // A lock inherited from a locked parent cannot be cleared here, so the user is pointed to
        // the parent instead.
        if (current.parent?.let { VectorEditing.locked(currentScene, it) } == true) {
            error = "Select the locked parent to unlock this object."
            return
        }
        change(currentScene.replace(current.copy(locked = !current.locked)))
    }
    /**
     * Sets the shared error message as a side effect when it refuses, so callers simply return on
     * false.
     */
    private fun editable(current: MotionObject): Boolean {
        val currentScene = scene ?: return false
        if (!VectorEditing.locked(currentScene, current.id)) return true
        error = "Unlock this object before editing."
        return false
    }
    fun chooseOverlap(id: Long): Boolean {
        val currentScene = scene ?: return false
        // Accepts only ids offered by the last selectAt() for this exact scene and playhead, and
        // never a locked object.
        if (currentScene != overlapScene || time != overlapTime || id !in overlapChoices || VectorEditing.locked(currentScene, id)) return false
        select(id)
        return true
    }
    /**
     * Hit-tests a world point, fills the overlap list and selects the first candidate.
     */
    fun selectAt(world: Pt, tolerance: Float, deep: Boolean = false): Long? {
        val currentScene = scene ?: return null
        // The first pick is shallow (flag false); it decides whether the candidate list should
        // reach into groups.
        val top = MotionHitTest.pick(currentScene, world, time, tolerance, false, isolated)
        // A deep pick also applies inside the isolated group or the current selection.
        val deepPick = deep || isolated == top || (top != null && selected?.let { VectorEditing.within(currentScene, top, it) } == true)
        // candidates receives the negation, so a deep pick passes false and a shallow pick true.
        overlapIds = MotionHitTest.candidates(currentScene, world, time, tolerance, !deepPick, isolated)
        overlapScene = currentScene; overlapTime = time
        // Selects the first candidate, or clears the selection when the tap hit nothing.
        return overlapChoices.firstOrNull().also(::select)
    }
    fun activateTool(next: String) {
        // Any other tool name throws IllegalArgumentException.
        require(next in listOf("Move", "Nodes", "Pen", "Pivot"))
        // An unfinished drag is cancelled so its previewed scene is thrown away before the tool
        // changes.
        finishDrag(cancel = true); playing = false; mode = next; if (next != "Nodes") selectedNode = null
    }
    fun breadcrumb(): String {
        val currentScene = scene ?: return ""
        val byId = currentScene.objects.associateBy { it.id }
        // Walks from the selection up through parent ids; a parent id missing from the scene ends
        // the chain.
        val names = generateSequence(objectNow()) { item -> item.parent?.let(byId::get) }
            .map { it.name }
            .toList()
            .asReversed()
        // Reversed so the root comes first: a Star inside a Group reads "Group › Star". Empty when
        // nothing is selected.
        return names.joinToString(" › ")
    }
    fun award(id: String) {
        // Shows the achievement's title only when award returns one.
        Achievements.award(getApplication(), id)?.let { notice = it.title }
    }
    fun preset(name: String) {
        val current = objectNow() ?: return
        // Presets are refused on objects with cues, which are kept apart from keyframed
        // properties.
        if (current.cues.isNotEmpty()) {
            error = "Remove scheduled actions before applying a preset."
            return
        }
        // The preset is given the project duration; the result goes through update() and its lock
        // and conflict checks.
        update(MotionPresets.apply(current, name, scene!!.durationMs))
        award("motion-keys")
    }
    var selectedNode by mutableStateOf<Long?>(null)
    var audioLoading by mutableStateOf(false)

    /**
     * Loads the project list as soon as the view model exists.
     */
    init { refresh() }

    fun refresh() {
        // Listing runs on the IO dispatcher; projects is assigned back on the view-model scope.
        viewModelScope.launch { projects = withContext(Dispatchers.IO) { listScenes() } }
    }

    fun open(s: MotionScene) {
        // Resets every per-project setting before the new scene is shown, so no overlap list,
        // isolation, point selection or pending close carries over.
        overlapIds = emptyList(); overlapScene = null; closeAfterSave = false; isolated = null; autoKey = false; selectedNode = null; mode = "Move"; property = MotionProperty.X
        // Assigned before selected because the selected setter reads scene for its isolation
        // check.
        scene = s
        // Starts on the first group, else the first text, else the first object that is not a
        // camera; null when only cameras exist.
        selected = s.objects.firstOrNull { it.kind == VectorKind.Group }?.id
            ?: s.objects.firstOrNull { it.kind == VectorKind.Text }?.id
            ?: s.objects.firstOrNull { it.kind != VectorKind.Camera }?.id
        // History is cleared so undo cannot step back into a different project; the opened scene
        // is treated as already stored.
        time = 0L; playing = false; undo.clear(); redo.clear(); counts(); error = null; saved = true
    }

    /**
     * The example is opened and then written out at once.
     */
    fun createExample(kind: Int) { open(MotionExamples.create(kind)); save() }

    fun create() {
        // New projects get a random UUID as their id.
        open(
            MotionScene(
                id = UUID.randomUUID().toString(),
                title = AppStrings.text("My motion project")
            )
        )
        save()
    }

    fun close() {
        playing = false
        // With pending edits, closing waits for the save; the save coroutine clears scene once the
        // write succeeds.
        if (!saved) {
            closeAfterSave = true
            save()
        } else {
            scene = null
            refresh()
        }
    }

    private fun counts() {
        undoCount = undo.size
        redoCount = redo.size
    }

    fun change(next: MotionScene) {
        playing = false
        // Validation comes first, so if it throws, nothing below runs and history and scene stay
        // as they were.
        next.validate()
        val current = scene ?: return
        // An identical scene adds no undo step and no save.
        if (current == next) return
        error = null
        undo.addLast(current)
        // With 50 entries held, a 51st push drops the oldest.
        while (undo.size > 50) undo.removeFirst()
        // A new edit invalidates the redo branch.
        redo.clear()
        scene = next
        counts()
        save()
    }

    fun update(o: MotionObject) {
        // The lock check runs only when a scene is open; on a locked object editable() sets the
        // error and the function returns.
        scene?.let { editable(o) || return }
        // runCatching turns an exception from replace into a failure result, which becomes the
        // conflict message below.
        val next = scene?.let { runCatching { it.replace(o) } }
        if (next?.isSuccess == true) change(next.getOrThrow())
        if (next?.exceptionOrNull() != null) error = "This edit conflicts with an active action or motion path."
    }

    fun undo() {
        playing = false
        if (undo.isEmpty()) return
        // The current scene becomes the redo entry before the older one is restored; redo()
        // mirrors this with the stacks swapped.
        scene?.let(redo::addLast)
        scene = undo.removeLast()
        counts()
        // Undo and redo both persist the restored scene.
        save()
    }

    fun redo() {
        playing = false
        if (redo.isEmpty()) return
        scene?.let(undo::addLast)
        scene = redo.removeLast()
        counts()
        save()
    }

    fun save() {
        // Snapshot captured now; later edits do not change what this coroutine writes.
        val current = scene ?: return
        // saved goes false at once so close() knows a write is pending.
        saved = false
        viewModelScope.launch {
            // The mutex keeps writes from overlapping; each waits for the one before it.
            lock.withLock {
                try {
                    withContext(Dispatchers.IO) { saveScene(current) }
                    // Flags are updated only if the written snapshot is still the current scene;
                    // otherwise saved stays false.
                    if (scene == current) {
                        saved = true
                        // Only the save failure message is cleared; other errors stay.
                        if (error == "Could not save motion project. Retry before leaving.") error = null
                        if (closeAfterSave) {
                            closeAfterSave = false
                            scene = null
                            refresh()
                        }
                    }
                } catch (c: CancellationException) { throw c } catch (_: Exception) {
                    if (scene == current) error = "Could not save motion project. Retry before leaving."
                }
            }
        }
    }

    /**
     * Width, height and motion blur default to the current scene's values, or 1080, 1080 and false
     * with no scene open.
     */
    fun settings(
        title: String,
        duration: Long,
        fps: Int,
        width: Int = scene?.width ?: 1080,
        height: Int = scene?.height ?: 1080,
        motionBlur: Boolean = scene?.motionBlur ?: false
    ) {
        val current = scene ?: return
        // Duration clamps to 100 ms–180000 ms: 200000 becomes 180000, 50 becomes 100.
        val bounded = duration.coerceIn(100L, 180000L)
        // Finds the first object with a keyframe, morph pose or cue end past the new duration;
        // shortening is refused rather than trimming them.
        val later = current.objects.firstOrNull { obj ->
            obj.tracks.any { t -> t.keys.any { it.timeMs > bounded } } ||
                obj.morphs.any { it.timeMs > bounded } ||
                obj.cues.any { it.startMs + it.durationMs > bounded }
        }
        if (later != null) {
            error = tr("Move later timeline items before shortening this project:") + " " + later.name
            return
        }
        // Title is trimmed and cut to 100 characters; a blank title keeps the old one.
        val safeTitle = title.trim().take(100).ifEmpty { current.title }
        val safeWidth = width.coerceIn(64, 4096)
        val safeHeight = height.coerceIn(64, 4096)
        // Width and height clamp to 64–4096 and fps to 1–60, so fps 120 becomes 60.
        val safeFrameRate = fps.coerceIn(1, 60)
        // The audio start is pulled back to the new duration if it lay beyond it.
        change(
            current.copy(
                title = safeTitle,
                width = safeWidth,
                height = safeHeight,
                durationMs = bounded,
                fps = safeFrameRate,
                audio = current.audio?.let { it.copy(startMs = it.startMs.coerceAtMost(bounded)) },
                motionBlur = motionBlur
            )
        )
        // The playhead is clamped afterwards so it stays inside the new duration.
        time = time.coerceAtMost(bounded)
    }

    fun add(kind: VectorKind) {
        val current = scene ?: return
        // Hard limit of 500 objects; duplicate() applies the same limit.
        if (current.objects.size >= 500) {
            error = "This project has reached its object limit."
            return
        }
        // New id is one more than the largest, so ids stay unique: with ids 1, 4 and 7 the new
        // object gets 8; an empty scene starts at 1.
        val id = (current.objects.maxOfOrNull(MotionObject::id) ?: 0L) + 1
        val center = MotionObject(
            id = id,
            name = AppStrings.text(kind.name),
            kind = kind,
            fill = -32058,
            stroke = -2108161,
            text = if (kind == VectorKind.Text) AppStrings.text("Create") else "",
            x = current.width * 0.5f,
            y = current.height * 0.5f
        )
        // A camera sits at the origin and turns around the frame centre.
        val created = if (kind == VectorKind.Camera) center.copy(
            x = 0f,
            y = 0f,
            pivotX = current.width / 2f,
            pivotY = current.height / 2f
        ) else center
        // A new camera becomes the scene's active camera; other kinds keep the current one.
        change(current.copy(objects = current.objects + created, cameraId = if (kind == VectorKind.Camera) id else current.cameraId))
        // Selected after change() so the setter sees the new scene.
        selected = id
    }

    fun delete() {
        val current = scene ?: return
        val id = selected ?: return
        val deleted = objectNow() ?: return
        if (!editable(deleted)) return
        // Boolean sources, parents and path targets cannot be deleted; the user must detach first.
        if (current.objects.any { id in it.booleanSources }) { error = "Keep this source while its boolean result exists."; return }
        if (current.objects.any { it.parent == id || it.followPath == id }) {
            error = "Detach children and path followers before deleting this object."
            return
        }
        // Remaining objects drop references to the deleted id in parent, mask and followPath; if
        // the deleted object was a boolean result, its hidden sources are made visible again.
        val remaining = current.objects.filter { it.id != id }.map { obj ->
            val restoredSource = if (deleted.booleanSources.isNotEmpty() && obj.id in deleted.booleanSources) obj.copy(visible = true) else obj
            restoredSource.copy(
                parent = obj.parent.takeUnless { it == id },
                mask = obj.mask.takeUnless { it == id },
                followPath = obj.followPath.takeUnless { it == id }
            )
        }
        // Deleting the camera also clears the scene's camera id.
        change(current.copy(objects = remaining, cameraId = current.cameraId.takeUnless { it == id }))
        selected = null
    }

    fun key(value: Float) {
        val obj = objectNow() ?: return
        // Properties driven by a cue take no keyframes; scheduled() sets the error.
        if (scheduled(obj, property)) return
        val changed = obj.keyed(property, time, value)
        update(changed)
        // Re-read after update because update may have refused the edit; the award needs a track
        // with at least two keys.
        val final = objectNow() ?: return
        if (final.tracks.any { it.keys.size >= 2 }) award("motion-keys")
    }
    fun removeKey() {
        val current = objectNow() ?: return
        // Removes the key exactly at the playhead on the current property and drops the track if
        // it becomes empty.
        val tracks = current.tracks.map { track ->
            if (track.property == property) track.copy(keys = track.keys.filterNot { it.timeMs == time }) else track
        }.filter { it.keys.isNotEmpty() }
        update(current.copy(tracks = tracks))
    }
    fun ease(e: Easing) {
        val current = objectNow() ?: return
        val track = current.tracks.firstOrNull { it.property == property } ?: return
        // Uses the latest key at or before the playhead: with keys at 0 and 1000 and time 600 it
        // edits the key at 0.
        val key = track.keys.filter { it.timeMs <= time }.maxByOrNull { it.timeMs } ?: return
        // The chosen easing replaces any custom curve on that key.
        val tracks = current.tracks.map { item ->
            if (item.property == property) item.put(key.copy(easing = e, curve = null)) else item
        }
        update(current.copy(tracks = tracks))
    }
    fun smoothNodes() = nodeKind(NodeKind.Smooth)
    fun cornerNodes() = nodeKind(NodeKind.Corner)
    fun nodeKind(kind: NodeKind) {
        val current = objectNow() ?: return
        // run returns from nodeKind after setting the error.
        val id = selectedNode ?: run { error = "Select a point first."; return }
        editable(current) || return
        // With auto-key the change is applied to the pose evaluated at the playhead and stored
        // through VectorEditing.geometry; otherwise the base nodes and every morph pose get the
        // same kind change.
        if (autoKey) {
            update(VectorEditing.geometry(current, applyNodeKind(id, kind, current, MotionMorphs.nodes(current, time)), time, true))
            return
        }
        val patch = applyNodeKind(id, kind, current, current.nodes)
        update(current.copy(
            nodes = patch,
            morphs = current.morphs.map { item -> item.copy(nodes = applyNodeKind(id, kind, current, item.nodes)) }
        ))
    }
    private fun applyNodeKind(id: Long, kind: NodeKind, shape: MotionObject, nodes: List<VectorNode>): List<VectorNode> = VectorEditing.kind(nodes, id, kind, shape.closed)

    fun editProperty(value: Float) {
        val current = objectNow() ?: return
        if (scheduled(current, property)) return
        // move() throws via require when a path is followed or a cue drives the property;
        // runCatching maps that to one of two messages chosen by followPath.
        val changed = runCatching { update(move(current, property, value)) }
        if (changed.exceptionOrNull() != null) error = if (current.followPath != null) "Detach the motion path before changing this transform." else "This transform cannot be applied at zero scale."
    }
    /**
     * Drag preview for one point: part 1 moves the in handle, 2 the out handle, anything else the
     * anchor.
     */
    fun previewNode(o: MotionObject, id: Long, part: Int, target: Pt) {
        val nodes = MotionMorphs.nodes(o, time)
        val node = nodes.firstOrNull { it.id == id } ?: return
        // The offset is measured on the pose evaluated at the playhead: a node at x 100 dragged to
        // 130 gives dx 30.
        val dx = target.x - when (part) { 1 -> node.inX; 2 -> node.outX; else -> node.x }
        val dy = target.y - when (part) { 1 -> node.inY; 2 -> node.outY; else -> node.y }
        fun apply(source: List<VectorNode>): List<VectorNode> = source.map { item ->
            if (item.id != id) return@map item
            when (part) { 1 -> VectorEditing.handle(item, true, item.inX + dx, item.inY + dy); 2 -> VectorEditing.handle(item, false, item.outX + dx, item.outY + dy); else -> VectorEditing.anchor(item, item.x + dx, item.y + dy) }
        }
        // With auto-key the offset applies to that pose; without it the same dx and dy shift the
        // base nodes and every morph pose, so the point moves by the same amount in all of them.
        val edited = if (autoKey) VectorEditing.geometry(o, apply(nodes), time, true)
            else o.copy(nodes = apply(o.nodes), morphs = o.morphs.map { it.copy(nodes = apply(it.nodes)) })
        // Only previewed; finishDrag() commits it as one undo step.
        preview(edited)
    }
    fun straightenNode() {
        val current = objectNow() ?: return
        val id = selectedNode ?: return
        // Straightening puts both handles on the anchor and marks the node a corner.
        fun apply(source: List<VectorNode>) = source.map { item -> if (item.id == id) item.copy(inX = item.x, inY = item.y, outX = item.x, outY = item.y, nodeKind = NodeKind.Corner) else item }
        val next = if (autoKey) VectorEditing.geometry(current, apply(MotionMorphs.nodes(current, time)), time, true)
            else current.copy(nodes = apply(current.nodes), morphs = current.morphs.map { it.copy(nodes = apply(it.nodes)) })
        update(next)
    }
    fun convertShape() {
        val current = objectNow() ?: return
        // On success the converted path enters node editing with its first point selected; any
        // exception in the block shows the shape hint.
        runCatching { update(VectorShapes.toPath(current)); mode = "Nodes"; selectedNode = objectNow()?.nodes?.firstOrNull()?.id }
            .onFailure { error = "Choose an ellipse, rectangle or star to edit its points." }
    }
    fun duplicate() {
        val current = scene ?: return
        val source = objectNow() ?: return
        editable(source) || return
        // Collects the source and all its descendants by repeating until a pass adds no new id.
        val ids = mutableSetOf(source.id)
        var previous: Int
        do {
            previous = ids.size
            ids += current.objects.filter { it.parent in ids }.map { it.id }
        } while (ids.size != previous)
        // Refuses when the copies would push the count past 500.
        if (current.objects.size + ids.size > 500) { error = "This project has reached its object limit."; return }
        var next = current.objects.maxOfOrNull { it.id } ?: 0L
        // New ids follow the largest existing id in collection order: with max id 7, source 3 and
        // its child 5 map to 8 and 9.
        val map = ids.associateWith { ++next }
        // Links between copied objects are rewired to the copies; links to objects outside the set
        // are kept. Only the source copy is offset by 30 units.
        val copies = current.objects.filter { it.id in ids }.map { item ->
            item.copy(
                id = map.getValue(item.id),
                name = "${item.name} · ${AppStrings.text("Copy")}",
                parent = item.parent?.let(map::get) ?: item.parent,
                mask = item.mask?.let(map::get) ?: item.mask,
                followPath = item.followPath?.let(map::get) ?: item.followPath,
                x = item.x + if (item.id == source.id) 30f else 0f,
                y = item.y + if (item.id == source.id) 30f else 0f
            )
        }
        change(current.copy(objects = current.objects + copies))
        // The copy of the source becomes the selection.
        selected = map[source.id]
    }

    fun reorder(delta: Int) {
        val current = scene ?: return
        val selectedObject = objectNow() ?: return
        editable(selectedObject) || return
        val index = current.objects.indexOfFirst { it.id == selected }
        if (index < 0) return
        // Target index clamps to the list: with 4 objects, index 1 and delta 5 lands at 3.
        val next = (index + delta).coerceIn(0, current.objects.lastIndex)
        if (next == index) return
        // Removes the object and inserts it at the clamped index in the object list.
        val reordered = current.objects.toMutableList().also { it.add(next, it.removeAt(index)) }
        change(current.copy(objects = reordered))
    }

    /**
     * Moves the selected object under parent, or to the top level for null, keeping its world pose
     * at the playhead.
     */
    fun reparent(parent: Long?) {
        val current = scene ?: return
        val movingObject = objectNow() ?: return
        // Objects with a scheduled rotation cannot be reparented, since rotation is rewritten
        // below.
        if (movingObject.cues.any { it.property == MotionProperty.Rotation }) {
            error = "Remove the scheduled rotation before changing the parent."; return
        }
        try {
            val moved = movingObject.copy(parent = parent)
            // Validating the reparented scene first means an invalid hierarchy throws into the
            // catch below.
            current.replace(moved).validate()
            // Keep the object's world transform while moving it under the new parent.
            val worldNow = MotionEvaluation.world(current, moved.id, time)
            // A parent whose world matrix has no inverse, as at zero scale, is rejected by
            // throwing.
            val parentWorld = parent?.let { MotionEvaluation.world(current, it, time).inverse() ?: throw IllegalStateException("Parent scale is zero") }
            // local = inverse(parent world) × current world, the transform that reproduces today's
            // world pose under the new parent; with no parent it is the world matrix itself.
            val local = parentWorld?.times(worldNow) ?: worldNow
            val scaleX = hypot(local.a, local.b)
            // check throws on near-zero scale or when the two matrix columns are not
            // perpendicular, which would mean the new parent skews the object.
            check(scaleX > 0.0001f)
            check(abs(local.a * local.c + local.b * local.d) < max(1f, scaleX) * 0.001f) { "Parent would introduce skew" }
            // scaleY is the determinant over scaleX, so a mirrored transform shows as a negative
            // scaleY.
            val scaleY = (local.a * local.d - local.b * local.c) / scaleX
            // Rotation in degrees from the first column: a = 0, b = 1 gives 90.
            val rotation = atan2(local.b, local.a) * 180f / Math.PI.toFloat()
            // x and y solve tx = x + pivotX − (a·pivotX + c·pivotY), and likewise for ty, so the
            // position accounts for turning about the pivot; with the identity matrix they equal
            // tx and ty. Path following and its progress cues are removed.
            val transformed = moved.copy(
                x = local.tx - moved.pivotX + local.a * moved.pivotX + local.c * moved.pivotY,
                y = local.ty - moved.pivotY + local.b * moved.pivotX + local.d * moved.pivotY,
                rotation = rotation,
                scaleX = scaleX,
                scaleY = scaleY,
                followPath = null,
                cues = moved.cues.filterNot { it.property == MotionProperty.Progress }
            )
            // Animated objects get keys at the playhead for all five transform values so the pose
            // holds here; unanimated objects just take the new values.
            update(
                if (movingObject.tracks.isNotEmpty()) transformed
                    .keyed(MotionProperty.X, time, transformed.x)
                    .keyed(MotionProperty.Y, time, transformed.y)
                    .keyed(MotionProperty.Rotation, time, rotation)
                    .keyed(MotionProperty.ScaleX, time, scaleX)
                    .keyed(MotionProperty.ScaleY, time, scaleY)
                else transformed
            )
        } catch (_: Exception) {
            error = "This parent cannot be used. Check the hierarchy and scale."
        }
    }

    /**
     * Sets a custom curve on the same key ease() would pick.
     */
    fun customCurve(values: List<Float>) {
        val current = objectNow() ?: return
        val track = current.tracks.firstOrNull { it.property == property } ?: return
        val key = track.keys.filter { it.timeMs <= time }.maxByOrNull { it.timeMs } ?: return
        val tracks = current.tracks.map { item -> if (item.property == property) item.put(key.copy(curve = values)) else item }
        update(current.copy(tracks = tracks))
    }

    fun copyKey() {
        val current = objectNow() ?: return
        val track = current.tracks.firstOrNull { it.property == property } ?: return
        // Copies only a key lying exactly at the playhead; otherwise the clipboard keeps its old
        // content.
        copied = property to (track.keys.firstOrNull { it.timeMs == time } ?: return)
    }
    fun pasteKey() {
        val current = objectNow() ?: return
        val clipboard = copied ?: return
        if (scheduled(current, clipboard.first)) return
        // The key goes onto the clipboard's property, not the current one, at the playhead,
        // creating the track if needed; the editor then switches to that property.
        val old = current.tracks.firstOrNull { it.property == clipboard.first } ?: MotionTrack(clipboard.first, emptyList())
        update(current.copy(tracks = current.tracks.filterNot { it.property == clipboard.first } + old.put(clipboard.second.copy(timeMs = time))))
        property = clipboard.first
    }
    fun keyTime(old: Long, newTime: Long) {
        val current = objectNow() ?: return
        val track = current.tracks.firstOrNull { it.property == property } ?: return
        val key = track.keys.firstOrNull { it.timeMs == old } ?: return
        // New time clamps to 0..duration and must not land on another key of this track.
        val bounded = newTime.coerceIn(0L, scene!!.durationMs)
        if (track.keys.any { it.timeMs == bounded && it.timeMs != old }) { error = "A keyframe already exists at this time."; return }
        val tracks = current.tracks.map { item ->
            if (item.property != property) item else item.copy(keys = item.keys.filterNot { it.timeMs == old } + key.copy(timeMs = bounded))
        }
        update(current.copy(tracks = tracks))
        // The playhead follows the moved key.
        time = bounded
    }
    fun pivot(x: Float, y: Float) {
        val current = objectNow() ?: return
        // Refused while rotation, scale or path following is animated, as
        // VectorEditing.pivotEditable decides.
        if (!VectorEditing.pivotEditable(current)) {
            error = "Pivot editing is protected while rotation, scale or path following is animated."
            return
        }
        val matrix = MotionEvaluation.local(current, time)
        // Same relation as in reparent, so the object stays put on screen while its pivot moves;
        // with no rotation or scale (a = d = 1, b = c = 0) the result is just tx and ty.
        val compensatedX = matrix.tx - x + matrix.a * x + matrix.c * y
        val compensatedY = matrix.ty - y + matrix.b * x + matrix.d * y
        // Both coordinates go through move(), the same route as manual transform edits.
        update(move(move(current.copy(pivotX = x, pivotY = y), MotionProperty.X, compensatedX), MotionProperty.Y, compensatedY))
    }
    fun captureMorph() {
        val current = objectNow() ?: return
        // Only paths with at least two points can hold poses.
        if (current.kind != VectorKind.Path || current.nodes.size < 2) return
        // The first capture past time 0 also stores the current nodes as a pose at 0, so a capture
        // at 1000 yields poses at 0 and 1000.
        val base = if (current.morphs.isEmpty() && time > 0) listOf(MotionMorphKey(0, current.nodes)) else current.morphs
        // An existing pose at this time is replaced by the shape evaluated here.
        val updated = (base.filterNot { it.timeMs == time } + MotionMorphKey(time, MotionMorphs.nodes(current, time)))
        update(current.copy(morphs = updated))
        if ((objectNow() ?: return).morphs.size >= 2) award("motion-morph")
    }
    fun removeNode() {
        val shape = objectNow() ?: return
        val id = selectedNode ?: return
        // selectedNode is cleared only when update returns without throwing; on failure the
        // message depends on whether poses exist.
        runCatching { update(VectorEditing.remove(shape, id)); selectedNode = null }
            .onFailure { error = if (shape.morphs.isNotEmpty()) "This shape has animated poses. Its point count is protected." else "This path needs its remaining points." }
    }
    fun addNode() {
        val shape = objectNow() ?: return
        val id = selectedNode ?: return
        runCatching {
            // The new selection is the highest node id in the result.
            VectorEditing.insert(shape, id).also { update(it); selectedNode = it.nodes.maxOfOrNull(VectorNode::id) }
        }.onFailure { error = if (shape.morphs.isNotEmpty()) "This shape has animated poses. Its point count is protected." else "Select a point with a following segment." }
    }
    fun follow(id: Long?) {
        // Null detaches through reparent(null), which keeps the world pose.
        if (id == null) return reparent(null)
        val currentScene = scene ?: return
        val current = objectNow() ?: return
        try {
            // Following resets parent and position and adds a linear Progress ramp from 0 at time
            // 0 to 1 at the end of the project.
            update(current.copy(parent = null, x = 0f, y = 0f, followPath = id)
                .keyed(MotionProperty.Progress, 0, 0f, Easing.Linear)
                .keyed(MotionProperty.Progress, currentScene.durationMs, 1f))
            award("motion-path")
        } catch (_: Exception) {
            error = "This motion path would create a cycle."
        }
    }

    fun importAudio(uri: Uri) {
        // A second import while one runs is ignored.
        if (audioLoading) return
        val current = scene ?: return
        audioLoading = true
        viewModelScope.launch {
            // audioLoading is reset in finally whatever the outcome; cancellation is rethrown.
            try {
                val id = UUID.randomUUID().toString()
                val context = coroutineContext
                withContext(Dispatchers.IO) { importAudioTrack(uri, id, context) }
                // Applied only if the same project is still open; the audio is attached to the
                // scene as it is now, not the one captured at the start.
                if (scene?.id == current.id) change(scene!!.copy(audio = MotionAudio(id)))
            } catch (c: CancellationException) { throw c } catch (_: Exception) { error = "Could not import audio. Your project is safe." } finally { audioLoading = false }
        }
    }

    fun audioSamples(s: MotionScene): ShortArray? = store.audio(s)
    /**
     * Looks the selection up by id in the current scene on each call, so it is null once the
     * object is gone.
     */
    fun objectNow(): MotionObject? = scene?.objects?.firstOrNull { it.id == selected }
    fun beginDrag() {
        // Remembered so finishDrag() can turn the whole gesture into one undo entry.
        dragStart = scene
        playing = false
    }

    fun preview(o: MotionObject) {
        // Replaces the scene directly: no validation, history or save.
        scene?.let { if (editable(o)) scene = it.replace(o) }
    }

    fun finishDrag(cancel: Boolean = false) {
        val start = dragStart ?: return
        val end = scene
        dragStart = null
        // Restoring the start first lets change() push that start onto undo and compare against
        // it; a cancel just leaves the start in place.
        scene = start
        if (!cancel && end != null) change(end)
    }

    fun move(o: MotionObject, p: MotionProperty, value: Float): MotionObject {
        // Both checks throw IllegalArgumentException with the message shown; editProperty relies
        // on that.
        require(o.followPath == null) { "Detach the motion path before changing this transform." }
        require(o.cues.none { it.property == p }) { "Edit the scheduled action instead of adding keyframes." }
        return VectorEditing.transform(o, p, value, time, autoKey)
    }

    /**
     * Returns true and sets the error when a cue already drives the property.
     */
    private fun scheduled(obj: MotionObject, prop: MotionProperty): Boolean {
        if (obj.cues.none { it.property == prop }) return false
        error = "Edit the scheduled action instead of adding keyframes."
        return true
    }

    fun schedule(cue: MotionCue) {
        val current = scene ?: return
        val obj = objectNow() ?: return
        editable(obj) || return
        // A property with keyframes cannot also take a cue.
        if (obj.tracks.any { it.property == cue.property }) { error = "This property already has keyframes. They were kept unchanged."; return }
        // Any exception from replace is reported with one general timing and route message.
        runCatching {
            // A cue with id 0 is new and gets one more than the largest cue id, or 1 if none; a
            // cue with an existing id replaces that cue.
            current.replace(obj.copy(cues = (obj.cues.filterNot { it.id == cue.id } + cue.copy(id = if (cue.id == 0L) obj.cues.maxOfOrNull { it.id }?.plus(1L) ?: 1L else cue.id))))
        }.onSuccess { change(it) }.onFailure { error = "Check timing, overlapping actions and route. A loop needs a closed path or whole turns." }
    }

    fun removeCue(id: Long) {
        val current = objectNow() ?: return
        update(current.copy(cues = current.cues.filterNot { it.id == id }))
    }

    fun editRoute() {
        val current = scene ?: return
        val obj = objectNow() ?: return
        val path = obj.followPath ?: return
        // Editing the route selects the path object itself and switches to node editing.
        if (VectorEditing.locked(current, path)) { error = "Unlock this object before editing."; return }
        select(path)
        mode = "Nodes"
        selectedNode = null
    }

    /**
     * Puts the object on a route path starting from where it stands now.
     */
    fun scheduleRoute(pathId: Long) {
        val current = scene ?: return
        val obj = objectNow() ?: return
        editable(obj) || return
        // Refused when any transform or progress is keyed, or progress or rotation is cued, since
        // the route takes them over.
        if (obj.tracks.any { it.property in listOf(MotionProperty.X, MotionProperty.Y, MotionProperty.Rotation, MotionProperty.ScaleX, MotionProperty.ScaleY, MotionProperty.Progress) } ||
            obj.cues.any { it.property in listOf(MotionProperty.Progress, MotionProperty.Rotation) }) {
            error = "Position or progress is already animated. Existing animation was kept unchanged."
            return
        }
        // The target must be a path with at least two points; otherwise nothing happens.
        val path = current.objects.firstOrNull { it.id == pathId && it.kind == VectorKind.Path && it.nodes.size >= 2 } ?: return
        // Multi-contour paths are refused: all nodes must share one contour value.
        if (path.nodes.distinctBy { it.contour }.size > 1) { error = "Choose a single-contour directing path."; return }
        val parent = MotionEvaluation.world(current, pathId, time)
        val objectWorld = MotionEvaluation.world(current, obj.id, time)
        val objectPoint = objectWorld.point(obj.pivotX, obj.pivotY)
        // Progress where the path, in its world space, comes nearest to the object's world pivot
        // point; the route starts there.
        val progress = MotionPaths.nearestProgress(MotionMorphs.nodes(path, time), path.closed, parent, objectPoint)
        val pose = MotionPaths.sample(MotionMorphs.nodes(path, time), path.closed, progress)
        // With tangent on, the object turns with the path direction returned by sample.
        val angle = if (obj.tangent) pose.second.toDouble() else 0.0
        // Express the object's current world transform relative to its position on the path.
        val directing = parent.times(MotionMatrix(cos(angle).toFloat(), sin(angle).toFloat(), -sin(angle).toFloat(), cos(angle).toFloat(), pose.first.x, pose.first.y))
        val local = directing.inverse()?.times(objectWorld) ?: run { error = "This transform cannot be applied at zero scale."; return }
        val scaleX = hypot(local.a, local.b)
        // Same scale and skew limits as reparent, with the same message.
        if (scaleX < 0.0001f || abs(local.a * local.c + local.b * local.d) > max(1f, scaleX) * 0.001f) {
            error = "This parent cannot be used. Check the hierarchy and scale."; return
        }
        val scaleY = (local.a * local.d - local.b * local.c) / scaleX
        val rotation = atan2(local.b, local.a) * 180f / Math.PI.toFloat()
        // Start clamps to one less than the duration, so the cue lasts at least 1 ms; it eases
        // progress from the found point to 1 by the end.
        val start = time.coerceAtMost(current.durationMs - 1)
        val transformed = obj.copy(
            parent = null,
            x = local.tx - obj.pivotX + local.a * obj.pivotX + local.c * obj.pivotY,
            y = local.ty - obj.pivotY + local.b * obj.pivotX + local.d * obj.pivotY,
            rotation = rotation,
            scaleX = scaleX,
            scaleY = scaleY,
            followPath = pathId,
            cues = obj.cues + MotionCue(MotionProperty.Progress, start, current.durationMs - start, progress, 1f, Easing.EaseInOut, id = (obj.cues.maxOfOrNull { it.id } ?: 0L) + 1L)
        )
        // A failing replace is reported as a cycle.
        runCatching { current.replace(transformed) }.onSuccess { change(it) }.onFailure { error = "This motion path would create a cycle." }
    }

    fun applyBoolean(snapshot: MotionScene, frame: Long, result: MotionObject): Boolean {
        val current = scene ?: return false
        // The boolean preview belongs to a snapshot and frame; if either changed since, it is
        // refused.
        if (current != snapshot || time != frame) { error = "The scene changed. Refresh the boolean preview."; return false }
        // Requires exactly two sources, each present in the snapshot and eligible at that frame.
        if (result.booleanSources.size != 2 || result.booleanSources.any { id -> snapshot.objects.none { it.id == id && MotionBoolean.eligible(snapshot, it, frame) } }) {
            error = "Use unlocked closed filled shapes without dependants or masks."; return false
        }
        // Any exception, including from change(), is caught and its message shown, with a generic
        // fallback; the return value reports success.
        return runCatching {
            // The result takes the next free id.
            val newId = (current.objects.maxOfOrNull { it.id } ?: 0L) + 1L
            val combined = result.copy(id = newId)
            change(MotionBoolean.applied(current, combined))
            select(newId); mode = "Nodes"; selectedNode = combined.nodes.firstOrNull()?.id
        }.onFailure { error = it.message ?: "The shapes could not be combined. Originals were kept." }.isSuccess
    }

    fun restoreBooleanSources() {
        val current = scene ?: return
        val boolean = objectNow() ?: return
        editable(boolean) || return
        // Both sources must still exist.
        if (boolean.booleanSources.size != 2 || boolean.booleanSources.any { id -> current.objects.none { it.id == id } }) {
            error = "A source shape is missing. Restore is unavailable."; return
        }
        if (boolean.booleanSources.any { VectorEditing.locked(current, it) }) { error = "Unlock the source shapes before restoring them."; return }
        // Only visible dependants block the restore.
        if (current.objects.any { it.visible && (it.parent == boolean.id || it.mask == boolean.id || it.followPath == boolean.id) }) {
            error = "Detach children and path followers before deleting this object."; return
        }
        // Show the sources again and hide the combined result.
        change(current.copy(objects = current.objects.map { item ->
            when {
                item.id in boolean.booleanSources -> item.copy(visible = true)
                item.id == boolean.id -> item.copy(visible = false)
                else -> item
            }
        }))
        // Selection moves to the first source.
        select(boolean.booleanSources.first())
        mode = "Move"; selectedNode = null
    }

}
