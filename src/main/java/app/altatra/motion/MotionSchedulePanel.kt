/*
 * Builds the Compose UI for scheduling timed motion cues on the object currently selected in a
 * MotionViewModel, plus a compact timeline of every cue in the scene. MotionSchedulePanel lists
 * the object's cues. It lets the user attach a directing path through a searchable dialog, and it
 * opens a timing editor whose text fields are parsed and validated again on each recomposition. A
 * candidate cue is tried against scene.replace before Apply is enabled, and only then passed to
 * vm.schedule. MotionCueTimeline flattens all objects' cues into rows and draws each as a bar
 * scaled to the scene duration. Tapping a label or bar selects the object and moves vm.time.
 */
package app.altatra.motion

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.altatra.designsystem.ArtButton
import app.altatra.designsystem.Ink
import app.altatra.designsystem.PolishedDialog
import app.altatra.designsystem.UiText
import app.altatra.designsystem.contextIcon
import app.altatra.designsystem.tr
import app.altatra.engine.CueRepeat
import app.altatra.engine.Easing
import app.altatra.engine.MotionCue
import app.altatra.engine.MotionProperty
import app.altatra.engine.VectorKind

import androidx.compose.ui.graphics.vector.ImageVector
import kotlin.math.roundToLong

/**
 * Any property other than the three named, Progress included, is labelled "Travel". The panel uses
 * these labels as they are, while the timeline passes them through tr().
 */
private fun cueName(property: MotionProperty): String = when (property) {
    MotionProperty.Opacity -> "Fade in"
    MotionProperty.Reveal -> "Draw on"
    MotionProperty.Rotation -> "Turn"
    else -> "Travel"
}

/**
 * Picks the icon with the same branches as cueName so each icon matches its label. It is
 * composable only because contextIcon is.
 */
@Composable
private fun cueIcon(property: MotionProperty): ImageVector = contextIcon(
    when (property) {
        MotionProperty.Opacity -> "Visibility"
        MotionProperty.Reveal -> "Brush"
        MotionProperty.Rotation -> "Refresh"
        else -> "MotionPath"
    },
)

/**
 * Shows the selected object's scheduled actions and the dialogs that edit them. When initialEditor
 * is given, the timing editor opens on that cue's property and id the first time the panel is
 * composed for an object.
 */
@Composable
fun MotionSchedulePanel(
    vm: MotionViewModel,
    enabled: Boolean,
    initialEditor: MotionCue? = null,
) {
    // Renders nothing while there is no scene or no current object.
    val scene = vm.scene ?: return
    val obj = vm.objectNow() ?: return
    val tk = Ink.tokens
    // A non-null editor means the timing dialog is open for that property. All three states are
    // keyed on obj.id, so selecting another object resets them to the initialEditor values.
    var editor by remember(obj.id) { mutableStateOf(initialEditor?.property) }
    // A null editorCueId means the editor is creating a new cue rather than editing an existing
    // one.
    var editorCueId by remember(obj.id) { mutableStateOf(initialEditor?.id) }
    var choosingDirectingPath by remember(obj.id) { mutableStateOf(false) }

    Row(verticalAlignment = Alignment.CenterVertically) {
        // Opens the editor for a new cue with Opacity preselected.
        ArtButton(
            icon = contextIcon("MotionSchedule"),
            label = "Scheduled action",
            enabled = enabled,
            onClick = { editorCueId = null; editor = MotionProperty.Opacity },
        )
        UiText("Scheduled actions", Modifier.weight(1f), color = tk.text, fontSize = 12.sp)
        // Camera objects are not offered a directing path here.
        if (obj.kind != VectorKind.Camera) {
            ArtButton(
                icon = contextIcon("MotionPath"),
                label = "Choose directing path",
                enabled = enabled,
                onClick = { choosingDirectingPath = true },
            )
        }
    }
    // These controls appear only while the object follows a path. The name falls back to empty
    // text when no scene object has that id.
    obj.followPath?.let { pathId ->
        UiText(
            scene.objects.firstOrNull { it.id == pathId }?.name.orEmpty(),
            color = tk.textDim,
            fontSize = 11.sp,
        )
        FlowRow {
            ArtButton(
                icon = contextIcon("MotionNodes"),
                label = "Edit directing path",
                enabled = enabled,
                onClick = { vm.editRoute() },
            )
            ArtButton(
                icon = contextIcon("MotionTangent"),
                label = "Follow path direction",
                selected = obj.tangent,
                enabled = enabled,
                onClick = { vm.update(obj.copy(tangent = !obj.tangent)) },
            )
            // Turning around is only offered while tangent following is on. Its stored value is
            // left as is when tangent is turned off.
            ArtButton(
                icon = contextIcon("MotionPingPong"),
                label = "Turn around on return",
                selected = obj.turnOnReturn,
                enabled = enabled && obj.tangent,
                onClick = { vm.update(obj.copy(turnOnReturn = !obj.turnOnReturn)) },
            )
            // Passing null to follow is how the path is detached.
            ArtButton(
                icon = contextIcon("MotionDetach"),
                label = "Detach path at this frame",
                enabled = enabled,
                onClick = { vm.follow(null) },
            )
        }
    }
    obj.cues.forEach { cue ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            ArtButton(cueIcon(cue.property), cueName(cue.property), enabled = enabled, onClick = {
                editorCueId = cue.id
                editor = cue.property
            })
            Column(Modifier.weight(1f)) {
                UiText(cueName(cue.property), color = tk.text, fontSize = 11.sp)
                // Times are shown in seconds with two decimals, for example startMs 1250 and
                // durationMs 1500 give "1.25 → 2.75 s". The format uses the default locale, so the
                // separator may be a comma.
                UiText(
                    "${"%.2f".format(cue.startMs / 1000f)} → ${"%.2f".format((cue.startMs + cue.durationMs) / 1000f)} s · ${cue.repeat.name.tr()}",
                    color = tk.textDim,
                    fontSize = 10.sp,
                )
            }
            // Seeking works even when the panel is disabled. Playback is stopped first so the new
            // time is not immediately advanced.
            ArtButton(contextIcon("MotionSeek"), "Seek to action", enabled = true, onClick = {
                vm.playing = false
                vm.time = cue.startMs
            })
        }
    }

    if (choosingDirectingPath) {
        // Remembered inside the if block, so the query is forgotten when the dialog closes and
        // starts empty when it reopens.
        var query by remember { mutableStateOf("") }
        PolishedDialog(
            onDismiss = { choosingDirectingPath = false },
            title = { UiText("Choose directing path", color = tk.text, fontSize = 14.sp) },
            confirmButton = {},
            content = {
                Column {
                    UiText(
                        "The object keeps its place when attached to the path.",
                        color = tk.textDim,
                        fontSize = 12.sp,
                    )
                    OutlinedTextField(
                        value = query,
                        onValueChange = { query = it },
                        label = { Text("Search") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    // Lists paths with at least two nodes, excluding the object itself, whose name
                    // contains the query case-insensitively. An empty query matches every name.
                    val paths = scene.objects.filter {
                        it.kind == VectorKind.Path && it.nodes.size >= 2 &&
                            it.id != obj.id && it.name.contains(query, ignoreCase = true)
                    }
                    // The hint also shows when paths exist but the query filters all of them out.
                    if (paths.isEmpty()) {
                        UiText(
                            "Draw a path with at least two points first.",
                            color = tk.textDim,
                            fontSize = 12.sp,
                        )
                    }
                    LazyColumn(Modifier.heightIn(max = 260.dp)) {
                        items(paths.size) { index ->
                            val path = paths[index]
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // The dialog stays open when scheduleRoute leaves an error in
                                // vm.error.
                                ArtButton(contextIcon("MotionPath"), "Use this path", enabled = enabled, onClick = {
                                    vm.scheduleRoute(path.id)
                                    if (vm.error == null) choosingDirectingPath = false
                                })
                                UiText(path.name, color = tk.text)
                            }
                        }
                    }
                }
            },
        )
    }

    // The editor dialog exists only while editor is set, and its remembered field state is dropped
    // when it closes. existing is found only when both the id and the property match, so a new cue
    // has no existing entry.
    editor?.let { property ->
        val existing = obj.cues.firstOrNull { it.id == editorCueId && it.property == property }
        // The default start is the current time capped at 100 ms before the scene end, shown in
        // seconds. For example, a scene of 10000 ms with the time at 9950 gives "9.9". All field
        // states are keyed on object, property and cue id, so changing any of them reinitialises
        // the fields.
        val startText = remember(obj.id, property, editorCueId) {
            mutableStateOf(((existing?.startMs ?: vm.time.coerceAtMost(scene.durationMs - 100)) / 1000f).toString())
        }
        // The default duration is 1500 ms or whatever remains after the default start, whichever
        // is smaller. For example, a start of "9.9" in a 10000 ms scene leaves 100 ms, which gives
        // "0.1". The start text is read only once, when this state is created.
        val durationText = remember(obj.id, property, editorCueId) {
            mutableStateOf(
                ((existing?.durationMs
                    ?: minOf(1_500L, scene.durationMs - ((startText.value.toFloatOrNull() ?: 0f) * 1000).roundToLong())) / 1000f).toString(),
            )
        }
        val fromText = remember(obj.id, property, editorCueId) {
            mutableStateOf((existing?.from ?: 0f).toString())
        }
        // A new Rotation cue defaults to one full turn of 360; other properties default to 1.
        val toText = remember(obj.id, property, editorCueId) {
            mutableStateOf((existing?.to ?: if (property == MotionProperty.Rotation) 360f else 1f).toString())
        }
        val repeatMode = remember(obj.id, property, editorCueId) { mutableStateOf(existing?.repeat ?: CueRepeat.Once) }
        val showAdvanced = remember(obj.id, property, editorCueId) { mutableStateOf(false) }
        val curve = remember(obj.id, property, editorCueId) { mutableStateOf(existing?.easing ?: Easing.EaseInOut) }
        // The start parses to milliseconds only if it is finite and within 0 to the scene length
        // in seconds, so "2.5" becomes 2500. Anything else gives null, which makes validCue false.
        val start = startText.value.toFloatOrNull()
            ?.takeIf { it.isFinite() && it >= 0 && it <= scene.durationMs / 1000f }
            ?.let { (it * 1000).roundToLong() }
        // The duration must be strictly positive. Zero or a negative value gives null.
        val duration = durationText.value.toFloatOrNull()
            ?.takeIf { it.isFinite() && it > 0 && it <= scene.durationMs / 1000f }
            ?.let { (it * 1000).roundToLong() }
        val fromValue = fromText.value.toFloatOrNull()
        val toValue = toText.value.toFloatOrNull()
        // Checks that the cue ends no later than the scene and that both values are finite.
        // Non-rotation values must lie in 0..1, except that a looping Progress cue may end above 1
        // (see the Loop handler below). Any keyframe track on the same property blocks the cue.
        val validCue = start != null && duration != null && start >= 0L && duration > 0L &&
            start <= scene.durationMs && duration <= scene.durationMs - start &&
            fromValue != null && fromValue.isFinite() && toValue != null && toValue.isFinite() &&
            (property == MotionProperty.Rotation || (fromValue in 0f..1f && (toValue in 0f..1f ||
                (property == MotionProperty.Progress && repeatMode.value == CueRepeat.Loop)))) &&
            obj.tracks.none { it.property == property }
        // This preview cue keeps the existing id, or takes one more than the highest id on the
        // object (1 when there are none). The candidate check below replaces any cue with that id,
        // and any exception from scene.replace counts as rejection.
        val cue = if (!validCue) null else MotionCue(
            property = property,
            startMs = start!!,
            durationMs = duration!!,
            from = fromValue!!,
            to = toValue!!,
            easing = curve.value,
            repeat = repeatMode.value,
            id = existing?.id ?: ((obj.cues.maxOfOrNull { it.id } ?: 0L) + 1L),
        )
        // The edited object must still be accepted by the scene before the cue can be applied
        val candidateAccepted = cue?.let { next ->
            runCatching { scene.replace(obj.copy(cues = obj.cues.filterNot { it.id == next.id } + next)) }.isSuccess
        } ?: false
        // Dismissing only clears editor. Typed values are lost because the keyed state leaves
        // composition.
        PolishedDialog(
            onDismiss = { editor = null },
            title = { UiText("Timing", color = tk.text, fontSize = 14.sp) },
            confirmButton = {
                ArtButton(
                    contextIcon("Check"),
                    "Apply action",
                    enabled = enabled && validCue && candidateAccepted,
                    onClick = {
                        if (validCue) {
                            // The error is cleared first so that the check after schedule reflects
                            // only this call.
                            vm.error = null
                            // Builds the cue again from the same parsed values, but a new cue is
                            // sent with id 0 rather than the preview id.
                            vm.schedule(
                                MotionCue(
                                    property = property,
                                    startMs = start!!,
                                    durationMs = duration!!,
                                    from = fromValue!!,
                                    to = toValue!!,
                                    easing = curve.value,
                                    repeat = repeatMode.value,
                                    id = existing?.id ?: 0L,
                                ),
                            )
                            // The dialog stays open when schedule reported an error, so the user
                            // can correct the fields.
                            if (vm.error == null) editor = null
                        }
                    },
                )
            },
            dismissButton = {
                if (existing != null) {
                    // Removal is offered only for an existing cue, and the dialog closes right
                    // after the call whatever its outcome.
                    ArtButton(
                        contextIcon("DeleteOutline"),
                        "Remove action",
                        enabled = enabled,
                        onClick = { vm.removeCue(existing.id); editor = null },
                    )
                }
            },
            content = {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    FlowRow {
                        // Choosing another property clears editorCueId, so it starts a new cue
                        // with fresh defaults. Progress can be chosen only while the object
                        // follows a path.
                        listOf(
                            MotionProperty.Opacity,
                            MotionProperty.Reveal,
                            MotionProperty.Rotation,
                            MotionProperty.Progress,
                        ).forEach { item ->
                            ArtButton(cueIcon(item), cueName(item), selected = item == property, enabled = item != MotionProperty.Progress || obj.followPath != null, onClick = {
                                editorCueId = null
                                editor = item
                            })
                        }
                    }
                    UiText(cueName(property), color = tk.accent, fontSize = 16.sp)
                    UiText(
                        if (repeatMode.value == CueRepeat.Once) "Before start: first value. After finish: last value." else "Repeats until the end of the project.",
                        color = tk.textDim,
                        fontSize = 11.sp,
                    )
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        OutlinedTextField(
                            startText.value,
                            { startText.value = it },
                            label = { Text("Start s") },
                            singleLine = true,
                            modifier = Modifier.weight(1f),
                        )
                        OutlinedTextField(
                            durationText.value,
                            { durationText.value = it },
                            label = { Text("Duration s") },
                            singleLine = true,
                            modifier = Modifier.weight(1f),
                        )
                    }
                    // Shows the raw from and to text even when it does not parse. A degree sign is
                    // added for Rotation.
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        UiText(
                            "${fromText.value} → ${toText.value}${if (property == MotionProperty.Rotation) "°" else ""} · ${curve.value.label.tr()}",
                            Modifier.weight(1f),
                            color = tk.textDim,
                            fontSize = 12.sp,
                        )
                        ArtButton(contextIcon("Tune"), "Fine-tune action", selected = showAdvanced.value, onClick = {
                            showAdvanced.value = !showAdvanced.value
                        })
                    }
                    // The From and To fields are hidden until fine-tuning is switched on, and that
                    // toggle resets along with the other keyed state.
                    if (showAdvanced.value) {
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                            OutlinedTextField(fromText.value, { fromText.value = it }, label = { Text("From") }, singleLine = true, modifier = Modifier.weight(1f))
                            OutlinedTextField(toText.value, { toText.value = it }, label = { Text("To") }, singleLine = true, modifier = Modifier.weight(1f))
                        }
                    }
                    UiText("Repetition", color = tk.textDim, fontSize = 12.sp)
                    FlowRow {
                        // Once and PingPong are always offered. Loop is offered only for Rotation,
                        // or for Progress when the followed path object is closed.
                        CueRepeat.entries.forEach { mode ->
                            val supported = mode != CueRepeat.Loop || property == MotionProperty.Rotation ||
                                (property == MotionProperty.Progress && scene.objects.firstOrNull { it.id == obj.followPath }?.closed == true)
                            ArtButton(
                                contextIcon(
                                    when (mode) {
                                        CueRepeat.Once -> "MotionOnce"
                                        CueRepeat.PingPong -> "MotionPingPong"
                                        CueRepeat.Loop -> "MotionLoop"
                                    },
                                ),
                                mode.name,
                                selected = repeatMode.value == mode,
                                enabled = supported,
                                onClick = {
                                    repeatMode.value = mode
                                    if (mode == CueRepeat.Loop && property == MotionProperty.Progress) {
                                        // Looping Progress sets To to From plus 1, so the cue
                                        // travels one full lap. For example, From "0.3" gives
                                        // "1.3", and a From that does not parse gives "1.0". This
                                        // is the case validCue lets past the 0..1 limit.
                                        toText.value = ((fromText.value.toFloatOrNull()?.coerceIn(0f, 1f) ?: 0f) + 1f).toString()
                                    }
                                },
                            )
                        }
                    }
                    UiText(repeatMode.value.name, color = tk.textDim, fontSize = 11.sp)
                    if (showAdvanced.value) {
                        UiText("Timing curve", color = tk.textDim, fontSize = 12.sp)
                        FlowRow {
                            // Only these four curves are offered. In the icon mapping, every curve
                            // other than the first three gets the EaseOut icon.
                            listOf(Easing.Linear, Easing.EaseInOut, Easing.EaseIn, Easing.EaseOut).forEach { item ->
                                ArtButton(
                                    contextIcon(
                                        when (item) {
                                            Easing.Linear -> "EaseLinear"
                                            Easing.EaseInOut -> "EaseSmooth"
                                            Easing.EaseIn -> "EaseIn"
                                            else -> "EaseOut"
                                        },
                                    ),
                                    item.label,
                                    selected = curve.value == item,
                                    onClick = { curve.value = item },
                                )
                            }
                        }
                        UiText(curve.value.label, color = tk.textDim, fontSize = 11.sp)
                    }
                    // While this note shows, validCue is false, so Apply stays disabled.
                    if (obj.tracks.any { it.property == property }) {
                        UiText("This property already has keyframes. They were kept unchanged.", color = tk.textDim, fontSize = 11.sp)
                    }
                    // Shown only when the fields are valid but the scene rejected the candidate
                    // object.
                    if (cue != null && !candidateAccepted) {
                        UiText("Actions cannot overlap. Loops need a full closed route or whole turns.", color = tk.textDim, fontSize = 11.sp)
                    }
                    if (property == MotionProperty.Progress) {
                        UiText("Open paths stay open. Use back and forth to return smoothly.", color = tk.textDim, fontSize = 11.sp)
                    }
                }
            },
        )
    }
}

/**
 * Draws one row per cue across all scene objects. It returns without drawing anything when there
 * is no scene or no cue.
 */
@Composable
fun MotionCueTimeline(vm: MotionViewModel, enabled: Boolean) {
    val scene = vm.scene ?: return
    val tk = Ink.tokens
    // Rows follow the scene's object order, then each object's cue order.
    val rows = scene.objects.flatMap { obj -> obj.cues.map { obj to it } }
    if (rows.isEmpty()) return
    // Rows are 48 dp tall, so at most two fit before the list scrolls.
    LazyColumn(
        Modifier.fillMaxWidth().heightIn(max = 96.dp),
    ) {
        items(rows.size) { row ->
            val (obj, cue) = rows[row]
            Row(Modifier.fillMaxWidth().height(48.dp), verticalAlignment = Alignment.CenterVertically) {
                // Tapping the label selects the object and seeks to the cue's start, but only
                // while enabled.
                UiText(
                    "${obj.name} · ${cueName(cue.property).tr()}",
                    Modifier.width(140.dp).clickable(enabled = enabled) {
                        vm.select(obj.id)
                        vm.time = cue.startMs
                    }.padding(6.dp),
                    color = tk.textDim,
                    fontSize = 11.sp,
                )
                Canvas(
                    Modifier.weight(1f).height(44.dp)
                        .pointerInput(cue, scene.durationMs, enabled) {
                            if (!enabled) return@pointerInput
                            // Tapping the bar selects the object and seeks to the tapped time
                            detectTapGestures { offset ->
                                vm.select(obj.id)
                                // The tap position is turned into a time by its share of the
                                // width. For example, x 100 on a 400 px bar in an 8000 ms scene
                                // gives 2000 ms.
                                vm.time = (offset.x / size.width * scene.durationMs).roundToLong()
                            }
                        }
                ) {
                    val y = size.height / 2
                    // The bar ends are placed by their share of the scene duration. For example,
                    // start 2000 and duration 1000 in an 8000 ms scene on 400 px run from x 100 to
                    // x 150.
                    val startX = cue.startMs.toFloat() / scene.durationMs * size.width
                    val endX = (cue.startMs + cue.durationMs).toFloat() / scene.durationMs * size.width
                    drawLine(tk.textDim.copy(alpha = .25f), Offset(0f, y), Offset(size.width, y), strokeWidth = 2.dp.toPx())
                    drawLine(tk.accent, Offset(startX, y), Offset(endX, y), strokeWidth = 10.dp.toPx(), cap = StrokeCap.Round)
                    // Repeating cues get a faint line from their end to the right edge, since they
                    // repeat until the end of the project.
                    if (cue.repeat != CueRepeat.Once) {
                        drawLine(tk.accent.copy(alpha = .25f), Offset(endX, y), Offset(size.width, y), strokeWidth = 8.dp.toPx())
                    }
                    // The cursor is placed by the same proportion, using the current vm.time.
                    val cursorX = vm.time.toFloat() / scene.durationMs * size.width
                    drawLine(tk.text, Offset(cursorX, 0f), Offset(cursorX, size.height), strokeWidth = 1.dp.toPx())
                }
            }
        }
    }
}
