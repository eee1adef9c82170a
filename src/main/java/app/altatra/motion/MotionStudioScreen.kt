/*
 * Builds the Motion Studio screen in Compose: a top-level switch shows either a grid of built-in
 * examples and saved projects or, once the view model holds a scene, the editor for that scene.
 * Nearly all state the editor reads and edits lives in MotionViewModel, while the editor keeps
 * only dialog flags, the export job, its progress and a media player in remembered state. Playback
 * is a frame-clock loop that moves vm.time, and a second effect restarts the sound whenever
 * playing or the scene's audio changes. Export runs off the main thread, reports into a shared
 * progress value and ends in a share chooser, and while it runs most controls are disabled.
 */
package app.altatra.motion

import android.content.Intent
import android.media.MediaPlayer
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import app.altatra.designsystem.Ink
import app.altatra.designsystem.PolishedDialog
import app.altatra.designsystem.StudioButton
import app.altatra.designsystem.UiText
import app.altatra.designsystem.contextIcon
import app.altatra.designsystem.tr
import app.altatra.engine.Easing
import app.altatra.engine.MotionInspectorRules
import app.altatra.engine.MotionObject
import app.altatra.engine.MotionPresets
import app.altatra.engine.MotionScene
import app.altatra.engine.VectorKind
import java.io.File
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Motion Studio: the project list with the built-in examples, and the editor of the open project.
 * Back closes the open project (saving it first), then leaves the studio.
 */
@Composable
fun MotionStudioScreen(onBack: () -> Unit, vm: MotionViewModel = viewModel()) {
    // Back is handled here rather than by the caller, so while a scene is open a back press only
    // closes the scene and the studio stays.
    BackHandler { if (vm.scene != null) vm.close() else onBack() }
    Column(Modifier.fillMaxSize().background(Ink.tokens.background).safeDrawingPadding()) {
        // The scene is read once into a local, so the non-null check holds for the value passed to
        // the editor even though vm.scene is a property of another class.
        val scene = vm.scene
        if (scene == null) MotionProjects(vm, onBack) else MotionEditor(vm, scene)
    }
}

/**
 * Top bar with back and new-project actions, then one adaptive grid holding two full-width
 * headings, one row per built-in example and one cell per saved project. Example rows create a
 * project from the chosen example; project cells are handed to MotionSceneItem with their position
 * among the projects.
 */
@Composable
private fun MotionProjects(vm: MotionViewModel, onBack: () -> Unit) {
    val tokens = Ink.tokens
    Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
        StudioButton(contextIcon("Home"), "Back", onBack)
        UiText("Motion Studio", Modifier.weight(1f).padding(horizontal = 8.dp), tokens.text, 20.sp)
        StudioButton(contextIcon("MotionAddObject"), "New motion project", { vm.create() }, caption = "New")
    }
    // Each example row stores its index into this combined list, so the concatenation order
    // decides how the click handler splits it back into the two example lists.
    val examples = MotionExamples.names + MotionScheduledExamples.names
    // Headings are strings and span the whole row, examples are their index, then the projects.
    val entries: List<Any?> = listOf("Examples") + examples.indices.toList() + "Your projects" + vm.projects
    // Index of the first project entry, since projects are the list's tail: with 3 and 2 example
    // names and 4 projects, entries has 1 + 5 + 1 + 4 = 11 items and firstProject is 7.
    val firstProject = entries.size - vm.projects.size
    // Projects keep their identity by id; headings and examples go by position.
    val keyOf = MotionProjectsItemKey({ (it as? MotionScene)?.id }, entries)
    // Adaptive columns fit as many cells of at least 280dp as the width allows; headings still
    // take a whole line through their span.
    LazyVerticalGrid(GridCells.Adaptive(280.dp), Modifier.fillMaxSize()) {
        // Every entry gets the same null content type, so item compositions can be reused across
        // headings, examples and projects alike.
        items(
            entries.size,
            key = { index -> keyOf(index) ?: index },
            span = MotionProjectsItemSpan({ scope, item -> GridItemSpan(if (item is String) scope.maxLineSpan else 1) }, entries),
            contentType = MotionProjectsItemContentType(MotionProjectsNullContentType, entries),
        ) { index ->
            when (val item = entries[index]) {
                is String -> UiText(item, Modifier.padding(16.dp, 12.dp, 16.dp, 4.dp), tokens.textDim, 13.sp)
                // The first examples are keyed animations, the others scheduled actions.
                is Int -> Row(
                    Modifier.fillMaxWidth().clickable {
                        // Keyed examples go through createExample; a scheduled example is built
                        // here with the index shifted back into that list's range, opened, then
                        // saved at once. With 3 keyed names, combined index 4 opens scheduled
                        // example 1.
                        if (item < MotionExamples.names.size) vm.createExample(item)
                        else { vm.open(MotionScheduledExamples.create(item - MotionExamples.names.size)); vm.save() }
                    }.padding(16.dp),
                ) {
                    // examples holds both name lists in the same order as the indices, so the
                    // combined index reads the right title directly.
                    UiText(examples[item], Modifier.weight(1f), tokens.text)
                    UiText("Example", color = tokens.accent, fontSize = 11.sp)
                }
                else -> MotionSceneItem(vm.projects, vm, tokens)(this, index - firstProject)
            }
        }
    }
}

/**
 * Editor for the open scene as a vertical stack: header, action row, transport row, optional
 * export and message rows, then the canvas and a scrolling tool panel that share the remaining
 * height. Dialogs for export, deletion and project settings are composed after the stack, each
 * shown only while its flag or request is set.
 */
@Composable
private fun ColumnScope.MotionEditor(vm: MotionViewModel, scene: MotionScene) {
    val tokens = Ink.tokens
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Held as state so writes from the export coroutine redraw the progress bar; the same object
    // is handed to the exporters.
    val progress = remember { mutableFloatStateOf(0f) }
    // Non-null while an export runs; it serves both as the busy flag and as the handle the cancel
    // button uses.
    var exportJob by remember { mutableStateOf<Job?>(null) }
    var exportOpen by remember { mutableStateOf(false) }
    var settingsOpen by remember { mutableStateOf(false) }
    // Holds the snapshot taken when Delete was pressed; it is checked again before the object is
    // deleted.
    var deleteRequest by remember { mutableStateOf<MotionDeleteRequest?>(null) }
    // Most editing controls take this flag, so they stay disabled for as long as an export runs.
    val enabled = exportJob == null
    // A cancelled picker yields a null uri, which is ignored.
    val pickAudio = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri -> uri?.let(vm::importAudio) }

    // Playback advances the playhead with the frame clock and loops at the end.
    LaunchedEffect(vm.playing) {
        // The first frame only sets the baseline, so the first step is measured between two real
        // frame times rather than from zero.
        var last = withFrameMillis { it }
        // The loop condition is checked after every frame, and the effect also restarts when
        // vm.playing changes, so a pause stops the playhead within one frame.
        while (vm.playing) withFrameMillis { now ->
            val duration = vm.scene?.durationMs ?: return@withFrameMillis
            // Time past the end wraps to zero, not by the overshoot: at 1990 ms of a 2000 ms
            // scene, a 16 ms frame gives 2006, which exceeds 2000, so the playhead restarts at 0.
            // Exactly 2000 is kept.
            vm.time = (vm.time + now - last).let { if (it > duration) 0L else it }
            last = now
        }
    }
    // The project's sound plays along, written once per play to a preview file.
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Remembered holder, so the lifecycle disposal and the audio effect below can both reach and
    // release the same player.
    val player = remember { mutableStateOf<MediaPlayer?>(null) }
    DisposableEffect(lifecycle) {
        // Pausing the activity stops playback, which ends the frame loop and the sound through
        // their effects keyed on vm.playing.
        val observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_PAUSE) vm.playing = false }
        lifecycle.addObserver(observer)
        // MotionPlayerDisposable receives everything this effect set up, along with the player
        // holder.
        MotionPlayerDisposable(lifecycle, observer, player)
    }
    // Keyed on playing and the scene's audio, so toggling play or importing new audio tears down
    // the old player first and starts again from the current playhead.
    LaunchedEffect(vm.playing, scene.audio) {
        // Releasing before the checks means a pause or removed audio always stops the sound that
        // was playing.
        player.value?.release(); player.value = null
        if (!vm.playing || scene.audio == null) return@LaunchedEffect
        // The preview file is written on the IO dispatcher; a failure or a null result leaves
        // playback running without sound.
        val file = runCatching { withContext(Dispatchers.IO) { MotionPreviewFile(vm, scene, context)() } }.getOrNull() ?: return@LaunchedEffect
        // Starts at vm.time so the sound lines up with where playback began; prepare runs
        // synchronously, and any failure while setting up leaves the holder null.
        player.value = runCatching { MediaPlayer().apply { setDataSource(file.path); prepare(); seekTo(vm.time.toInt()); start() } }.getOrNull()
    }

    // Closes the dialog, resets progress, then runs the chosen export in a coroutine on the
    // composition scope. kind is "gif", "mp4" or "zip", one per dialog button, and picks both the
    // exporter and the share MIME type.
    fun export(kind: String) {
        exportOpen = false
        progress.floatValue = 0f
        // Mutable box the exporters receive for the output file, so the catch blocks can still
        // find it when the export throws before returning.
        val file = Ref.ObjectRef<File?>()
        // Assigning the job makes enabled false on the next recomposition, which locks the editor
        // until finally clears the job again.
        exportJob = scope.launch {
            try {
                // Encoding runs on the Default dispatcher; the coroutine then resumes on the
                // composition scope to start the share activity.
                val uri = withContext(Dispatchers.Default) {
                    if (kind == "zip") exportSequenceUri(context, file, scene, scope, progress)
                    else MotionExportUri(context, kind == "gif", file, scene, vm, scope, progress)()
                }
                // Anything but gif or mp4 is shared as a zip; the read grant lets the receiving
                // app open the content URI.
                val share = Intent(Intent.ACTION_SEND).setType(if (kind == "gif") "image/gif" else if (kind == "mp4") "video/mp4" else "application/zip")
                    .putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                // NEW_TASK lets the chooser start even when the context is not an activity.
                context.startActivity(Intent.createChooser(share, tr("Share motion")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            } catch (c: CancellationException) {
                // Only files whose name still carries ".partial." are deleted, so a finished
                // output is kept.
                file.element?.takeIf { ".partial." in it.name }?.delete()
                // Rethrowing lets the coroutine end as cancelled, and no error message is shown
                // for a cancel from the Cancel export button.
                throw c
            } catch (_: Exception) {
                file.element?.takeIf { ".partial." in it.name }?.delete()
                // Any other failure only sets the view model error, which the message row below
                // shows.
                vm.error = "Could not export this project. Your project is safe."
            } finally {
                // Runs for success, failure and cancel alike, so the editor always unlocks.
                exportJob = null
            }
        }
    }

    Row(Modifier.fillMaxWidth().padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
        StudioButton(contextIcon("Home"), "Close project", { vm.close() }, caption = "Projects")
        Column(Modifier.weight(1f)) {
            UiText(scene.title, color = tokens.text, fontSize = 15.sp, maxLines = 1, translate = false)
            // Shows "Saving…" until the view model reports the current state as saved.
            UiText(if (vm.saved) "Saved" else "Saving…", color = tokens.textDim, fontSize = 10.sp)
        }
    }
    // The actions have their own row, so the title stays readable and each button fits a phone.
    Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp), Arrangement.End, Alignment.CenterVertically) {
        // Undo and redo also need something on their own stack, besides no export running.
        StudioButton(contextIcon("Undo"), "Undo", { vm.undo() }, enabled = enabled && vm.undoCount > 0, compact = true)
        StudioButton(contextIcon("Redo"), "Redo", { vm.redo() }, enabled = enabled && vm.redoCount > 0, compact = true)
        // Import stays off while vm.audioLoading is set.
        StudioButton(contextIcon("MusicNote"), "Import audio", { pickAudio.launch("audio/*") }, enabled = enabled && !vm.audioLoading, compact = true)
        StudioButton(contextIcon("Settings"), "Project settings", { settingsOpen = true }, enabled = enabled, compact = true)
        // Playback is stopped before the export dialog opens, which also halts the sound through
        // its effect.
        StudioButton(contextIcon("Export"), "Export motion", { vm.playing = false; exportOpen = true }, enabled = enabled, compact = true)
    }
    Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        StudioButton(contextIcon(if (vm.playing) "Pause" else "PlayArrow"), if (vm.playing) "Pause" else "Play", { vm.playing = !vm.playing }, enabled = enabled, compact = true)
        // Dragging pauses first, so the frame loop cannot overwrite the dragged time; the range is
        // the whole scene duration in milliseconds.
        Slider(value = vm.time.toFloat(), onValueChange = { vm.playing = false; vm.time = it.toLong() }, modifier = Modifier.weight(1f), enabled = enabled, valueRange = 0f..scene.durationMs.toFloat())
        // Shown in seconds with two decimals: 1234 ms reads as 1.23 s.
        UiText("${"%.2f".format(vm.time / 1000f)} s", color = tokens.textDim, fontSize = 11.sp, translate = false)
        // Onion skin takes no enabled flag, so it stays usable during an export.
        StudioButton(contextIcon("FilterNone"), "Onion skin", { vm.onionSkin = !vm.onionSkin }, selected = vm.onionSkin, compact = true)
    }
    // The progress row exists only while a job runs; its cancel button leads into the
    // CancellationException branch of export.
    exportJob?.let { job ->
        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            LinearProgressIndicator({ progress.floatValue }, Modifier.weight(1f))
            StudioButton(contextIcon("Close"), "Cancel export", { job.cancel() }, compact = true)
        }
    }
    (vm.error ?: vm.notice)?.let { message ->
        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            // An error takes priority over a notice, and dismissing clears both.
            UiText(message, Modifier.weight(1f), tokens.accent, 12.sp)
            StudioButton(contextIcon("Close"), "Dismiss", { vm.error = null; vm.notice = null }, compact = true)
        }
    }
    // Canvas and tool panel each take weight 1, splitting evenly the height left after the fixed
    // rows.
    MotionEditorCanvas(vm, Modifier.fillMaxWidth().weight(1f), enabled)
    // The whole tool panel scrolls as one column; the objects list inside is capped in height,
    // because a lazy list cannot measure with unbounded height inside a vertical scroll.
    Column(Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 8.dp)) {
        MotionRecordControl(vm, enabled)
        FlowRow {
            // vm.mode is compared with these same strings to mark the active tool.
            listOf("Move" to "MotionSelect", "Nodes" to "MotionNodes", "Pen" to "Draw", "Pivot" to "MotionPivot").forEach { (tool, icon) ->
                StudioButton(contextIcon(icon), tool, { vm.activateTool(tool) }, selected = vm.mode == tool, enabled = enabled)
            }
            // Each kind gets an add button captioned with its enum name.
            listOf(VectorKind.Rectangle, VectorKind.Ellipse, VectorKind.Star, VectorKind.Text, VectorKind.Group, VectorKind.Camera).forEach { kind ->
                StudioButton(contextIcon("MotionAddObject"), "Add ${kind.name}", { vm.add(kind) }, enabled = enabled, caption = kind.name)
            }
        }
        MotionSelectionTools(vm, enabled)
        // Several objects under one tap: any of them can be picked instead of the top one.
        if (vm.overlapChoices.size > 1) FlowRow {
            // Names are looked up by id on each composition; an id no longer in the scene shows an
            // empty name.
            vm.overlapChoices.forEach { id ->
                StudioButton(contextIcon("MotionSelect"), "Pick ${scene.objects.firstOrNull { it.id == id }?.name.orEmpty()}", { vm.chooseOverlap(id) }, selected = vm.selected == id, caption = scene.objects.firstOrNull { it.id == id }?.name.orEmpty())
            }
        }
        // The panel shows only when the view model resolves an object; its Delete button captures
        // a request for the confirmation dialog rather than deleting.
        vm.objectNow()?.let { obj -> MotionObjectPanel(vm, scene, obj, enabled) { deleteRequest = MotionDeleteRequest.capture(vm) } }
        MotionCueTimeline(vm, enabled)
        UiText("Objects", color = tokens.textDim, fontSize = 12.sp)
        // Rows are keyed by object id, so each row keeps its state when objects are reordered.
        val objects = scene.objects
        LazyColumn(Modifier.fillMaxWidth().heightIn(max = 240.dp)) {
            // Every entry is cast to MotionObject for its key; the list holds only objects, so the
            // cast always succeeds.
            items(
                objects.size,
                key = MotionObjectsItemKey({ (it as MotionObject).id }, objects),
                contentType = MotionObjectsItemContentType(MotionObjectsNullContentType, objects),
            ) { index -> MotionObjectsItemContent(objects, vm, tokens, {}, scene)(this, index) }
        }
    }

    // Each button calls export, which closes this dialog itself.
    if (exportOpen) PolishedDialog(
        onDismiss = { exportOpen = false },
        title = { UiText("Export motion", color = tokens.text) },
        icon = "Export",
    ) {
        FlowRow {
            StudioButton(contextIcon("Movie"), "Export GIF", { export("gif") }, caption = "GIF")
            StudioButton(contextIcon("Movie"), "Export MP4 with sound", { export("mp4") }, caption = "MP4")
            StudioButton(contextIcon("Image"), "Export PNG frames", { export("zip") }, caption = "PNG ZIP")
        }
    }
    // The object's name is found by the captured id; if that object is gone, the name is empty.
    deleteRequest?.let { request ->
        PolishedDialog(
            onDismiss = { deleteRequest = null },
            title = { UiText("Delete object?", color = tokens.text) },
            confirmButton = {
                // A request made before any later edit, seek or lock is refused.
                StudioButton(contextIcon("Delete"), "Delete", { if (request.valid(vm)) vm.delete(); deleteRequest = null })
            },
        ) { UiText(scene.objects.firstOrNull { it.id == request.id }?.name.orEmpty(), color = tokens.textDim, translate = false) }
    }
    // The fields start from the scene each time the dialog opens and are dropped when it closes,
    // because these remembers live inside this if.
    if (settingsOpen) {
        var title by remember { mutableStateOf(scene.title) }
        // Duration is edited in seconds: a 2500 ms scene starts as "2.5".
        var seconds by remember { mutableStateOf((scene.durationMs / 1000f).toString()) }
        var fps by remember { mutableStateOf(scene.fps.toString()) }
        var blur by remember { mutableStateOf(scene.motionBlur) }
        PolishedDialog(
            onDismiss = { settingsOpen = false },
            title = { UiText("Project settings", color = tokens.text) },
            confirmButton = {
                StudioButton(contextIcon("Check"), "Apply settings", {
                    // Text is converted here: an unreadable duration becomes 0 ms and an
                    // unreadable fps keeps the current one, while "1.5" seconds becomes 1500 ms.
                    // Whether the values are accepted is up to vm.settings.
                    vm.settings(title, ((seconds.toFloatOrNull() ?: 0f) * 1000).toLong(), fps.toIntOrNull() ?: scene.fps, motionBlur = blur)
                    // The dialog stays open when the view model reports an error, so the fields
                    // can be corrected.
                    if (vm.error == null) settingsOpen = false
                })
            },
        ) {
            Column {
                OutlinedTextField(title, { title = it }, label = { Text(tr("Title")) }, singleLine = true)
                OutlinedTextField(seconds, { seconds = it }, label = { Text(tr("Duration s")) }, singleLine = true)
                OutlinedTextField(fps, { fps = it }, label = { Text(tr("Frames per second")) }, singleLine = true)
                // Blur is only a local toggle until Apply is pressed.
                StudioButton(contextIcon("Movie"), "Motion blur", { blur = !blur }, selected = blur)
            }
        }
    }
}

/** Keys, easing, presets, links and actions of the selected object. */
@Composable
private fun MotionObjectPanel(vm: MotionViewModel, scene: MotionScene, obj: MotionObject, enabled: Boolean, onDelete: () -> Unit) {
    // Most buttons below take editable, while Copy key and the custom-curve toggle stay usable
    // without it.
    val tokens = Ink.tokens
    // Editing needs both no running export and an unlocked object.
    val editable = enabled && !vm.effectiveLocked()
    FlowRow {
        StudioButton(contextIcon("ContentCopy"), "Duplicate object", { vm.duplicate() }, enabled = editable, caption = "Duplicate")
        StudioButton(contextIcon("Delete"), "Delete object", onDelete, enabled = editable, caption = "Delete")
        // reorder takes a step: +1 moves the object forward, -1 backward.
        StudioButton(contextIcon("ArrowUpward"), "Bring forward", { vm.reorder(1) }, enabled = editable, caption = "Forward")
        StudioButton(contextIcon("ArrowDownward"), "Send backward", { vm.reorder(-1) }, enabled = editable, caption = "Backward")
        // Capture pose is offered only for path objects.
        if (obj.kind == VectorKind.Path) StudioButton(contextIcon("MotionNodes"), "Capture pose", { vm.captureMorph() }, enabled = editable, caption = "Pose")
        // Every candidate list leaves out the object itself; parents exclude cameras, masks
        // exclude groups, cameras and text, and motion paths need a path with at least two nodes.
        MotionReferencePicker("Parent", scene.objects.filter { it.id != obj.id && it.kind != VectorKind.Camera }, obj.parent, editable) { vm.reparent(it) }
        MotionReferencePicker("Mask", scene.objects.filter { it.id != obj.id && it.kind !in listOf(VectorKind.Group, VectorKind.Camera, VectorKind.Text) }, obj.mask, editable) { vm.update(obj.copy(mask = it)) }
        MotionReferencePicker("Motion path", scene.objects.filter { it.id != obj.id && it.kind == VectorKind.Path && it.nodes.size >= 2 }, obj.followPath, editable) { vm.follow(it) }
    }
    // One row per property: keys as dots, scheduled actions as bars; a tap selects the property
    // and seeks, snapping to a nearby key.
    MotionInspectorRules.properties(obj).forEach { property ->
        val keys = obj.tracks.firstOrNull { it.property == property }?.keys.orEmpty()
        // Any cue on this property switches the row's tap handler from key editing to cue
        // handling.
        val cues = obj.cues.filter { it.property == property }
        Row(Modifier.fillMaxWidth().height(28.dp), verticalAlignment = Alignment.CenterVertically) {
            UiText(motionPropertyLabel(property), Modifier.width(96.dp).clickable { vm.property = property }, if (vm.property == property) tokens.accent else tokens.textDim, 11.sp)
            // pointerInput restarts its handler when scene, property or enabled change.
            Canvas(
                Modifier.weight(1f).fillMaxHeight().pointerInput(scene, property, enabled,
                    block = if (cues.isEmpty()) MotionTimelineTapHandler(enabled, vm, obj, property, keys, scene) else MotionCueTapHandler(enabled, vm, obj, scene)),
            ) {
                val y = size.height / 2
                // Maps a time to x in proportion to the scene length: 1000 ms of a 4000 ms scene
                // on a 400 px row gives x = 100.
                fun x(time: Long) = time.toFloat() / scene.durationMs * size.width
                // Drawn in order, so later marks sit on top: a faint base line, cue bars, key
                // dots, then the playhead.
                drawLine(tokens.textDim.copy(alpha = .25f), Offset(0f, y), Offset(size.width, y), 1.dp.toPx())
                cues.forEach { drawLine(tokens.accent, Offset(x(it.startMs), y), Offset(x(it.startMs + it.durationMs), y), 6.dp.toPx()) }
                // A key at exactly the playhead time is drawn in the accent color.
                keys.forEach { drawCircle(if (it.timeMs == vm.time) tokens.accent else tokens.text, 4.dp.toPx(), Offset(x(it.timeMs), y)) }
                drawLine(tokens.accent, Offset(x(vm.time), 0f), Offset(x(vm.time), size.height), 1.dp.toPx())
            }
        }
    }
    // The value of the chosen property at the playhead: Set edits it (a key in Record mode), Key
    // always keys it.
    var value by remember(obj, vm.property, vm.time) { mutableStateOf(obj.value(vm.property, vm.time).toString()) }
    Row(verticalAlignment = Alignment.CenterVertically) {
        OutlinedTextField(value, { value = it }, Modifier.weight(1f), label = { Text(tr(motionPropertyLabel(vm.property))) }, singleLine = true)
        // Input that does not parse as a number is ignored without a message.
        StudioButton(contextIcon("Check"), "Set value", { value.toFloatOrNull()?.let(vm::editProperty) }, enabled = editable, caption = "Set")
        StudioButton(contextIcon("MotionKeyAdd"), "Add key", { value.toFloatOrNull()?.let(vm::key) }, enabled = editable, caption = "Key")
    }
    FlowRow {
        // True only when the chosen property has a key at exactly the playhead time; remove, copy
        // and move need it.
        val keyHere = obj.tracks.any { track -> track.property == vm.property && track.keys.any { it.timeMs == vm.time } }
        StudioButton(contextIcon("MotionKeyDelete"), "Remove key", { vm.removeKey() }, enabled = editable && keyHere)
        StudioButton(contextIcon("MotionKeyCopy"), "Copy key", { vm.copyKey() }, enabled = keyHere)
        StudioButton(contextIcon("MotionKeyPaste"), "Paste key", { vm.pasteKey() }, enabled = editable && vm.copied != null)
        // Moves the key at the playhead by 100 ms, e.g. from 1200 ms to 1100 ms.
        StudioButton(contextIcon("ArrowBack"), "Move key earlier", { vm.keyTime(vm.time, vm.time - 100) }, enabled = editable && keyHere, caption = "−0.1 s")
        StudioButton(contextIcon("ArrowForward"), "Move key later", { vm.keyTime(vm.time, vm.time + 100) }, enabled = editable && keyHere, caption = "+0.1 s")
        // One button per easing, applied through vm.ease; each icon is looked up as "Ease" plus
        // the enum name.
        Easing.entries.forEach { easing -> StudioButton(contextIcon("Ease${easing.name}"), easing.label, { vm.ease(easing) }, enabled = editable) }
        StudioButton(contextIcon("Tune"), "Custom curve", { vm.advanced = !vm.advanced }, selected = vm.advanced)
    }
    // The curve text is remembered only while this section shows, so hiding it resets the text to
    // the default.
    if (vm.advanced) {
        // Bézier control points x1, y1, x2, y2 for the segment after the key at the playhead.
        var curve by remember { mutableStateOf("0.42, 0, 0.58, 1") }
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(curve, { curve = it }, Modifier.weight(1f), label = { Text(tr("Curve")) }, singleLine = true)
            StudioButton(contextIcon("Check"), "Apply curve", {
                // Applies the numbers only when exactly four parse: "0.42, 0, 0.58, 1" gives four,
                // while "0.42, x, 0.58, 1" drops x, leaves three and shows the error.
                curve.split(',').mapNotNull { it.trim().toFloatOrNull() }.takeIf { it.size == 4 }?.let(vm::customCurve) ?: run { vm.error = "Enter four numbers." }
            }, enabled = editable)
        }
    }
    UiText("Presets", color = tokens.textDim, fontSize = 12.sp)
    // Presets are listed and applied by name through vm.preset.
    FlowRow { MotionPresets.names.forEach { name -> StudioButton(contextIcon("MotionPreset"), name, { vm.preset(name) }, enabled = editable) } }
    // The schedule and boolean panels follow with the same editable flag.
    MotionSchedulePanel(vm, editable)
    MotionBooleanPanel(vm, editable)
}

/** A button that lists [items] to choose a linked object from, or None. */
@Composable
private fun MotionReferencePicker(label: String, items: List<MotionObject>, selectedId: Long?, enabled: Boolean, onSelect: (Long?) -> Unit) {
    // Open state is remembered per picker, so each picker's dialog opens on its own.
    val open = remember { mutableStateOf(false) }
    // Shown selected whenever a link is set.
    StudioButton(contextIcon("MotionPath"), label, { open.value = true }, selected = selectedId != null, enabled = enabled)
    if (open.value) PolishedDialog(
        onDismiss = { open.value = false },
        title = { UiText(label, color = Ink.tokens.text) },
        confirmButton = { StudioButton(contextIcon("Close"), "None", { onSelect(null); open.value = false }) },
    ) {
        // Capped in height so a long object list scrolls inside the dialog.
        LazyColumn(Modifier.heightIn(max = 320.dp)) {
            // Row taps go to MotionReferenceItemSelect together with onSelect and the open flag;
            // the None button passes null instead.
            items(
                items.size,
                key = MotionReferenceItemKey({ (it as MotionObject).id }, items),
                contentType = MotionReferenceItemContentType(MotionReferenceNullContentType, items),
            ) { index -> MotionReferenceItemContent(items, { MotionReferenceItemSelect(onSelect, it, open)() }, open, Ink.tokens, selectedId)(index) }
        }
    }
}
