/*
 * Shows a modal bottom sheet where the user assigns one sound effect to the current animation
 * frame and manages one music track for the whole timeline, with two private helpers. The sheet
 * reads frames, cues, beats, music name and volume from the view model and writes back through
 * selectFrame, setCue, removeMusic and a volume setter. A music pick goes from the system content
 * picker into a coroutine that calls pickMusic, which reads the file's name and bytes and hands
 * them to importMusic. The busy flag is set before that coroutine starts and cleared by
 * pickMusic's finally block, and errors come back through a callback into the sheet's error state.
 */
package app.altatra.canvas

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.MusicNote
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.altatra.designsystem.ArtButton
import app.altatra.designsystem.Ink
import app.altatra.designsystem.InkColors
import app.altatra.designsystem.PolishedDialog
import app.altatra.designsystem.PolishedSheet
import app.altatra.designsystem.UiText
import app.altatra.designsystem.pressable
import app.altatra.designsystem.tr
import app.altatra.engine.Sfx
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** Animation sound: a bottom sheet with one sound effect for the current frame
 *  and one music track behind the whole timeline. */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun SoundSheet(vm: CanvasViewModel, onDismiss: () -> Unit) {
    val t = Ink.tokens
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on Unit, so this runs once each time the sheet enters composition: it clears playFrame
    // and calls onPlayStop before any controls are used.
    LaunchedEffect(Unit) {
        vm.playFrame = null
        vm.onPlayStop()
    }
    // Holds the running import so the Cancel import button can cancel it; remember keeps the
    // reference across recompositions.
    var importJob by remember { mutableStateOf<Job?>(null) }
    var isBusy by remember { mutableStateOf(false) }
    var confirmRemove by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    // Music import runs in a cancellable job; the busy flag disables the import controls meanwhile.
    val pickLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        // Busy is raised and the previous error cleared before the coroutine starts, so a stale
        // message does not linger beside a new import.
        isBusy = true
        error = null
        // The scope comes from rememberCoroutineScope, so it is cancelled when the sheet leaves
        // composition, which also cancels an unfinished import.
        importJob = scope.launch {
            pickMusic(vm, uri, context, { error = it }, { isBusy = it })
        }
    }

    // One-based position for display and arrow enabling: the third frame has index 2 and shows as
    // 3. If currentFrame is not in frames, indexOf gives -1 and this becomes 0.
    val frame = vm.frames.indexOf(vm.currentFrame) + 1
    // Null means the current frame has no effect; this value drives chip highlighting and whether
    // the remove link appears.
    val cue = vm.cues[vm.currentFrame]

    // The dialog is composed alongside the sheet only while confirmRemove is true; both buttons
    // and dismissal reset the flag, and only the confirm button calls removeMusic.
    if (confirmRemove) {
        // Confirms removing the music track.
        PolishedDialog(
            onDismiss = { confirmRemove = false },
            title = { UiText("Remove soundtrack?", color = t.text) },
            content = {
                UiText(
                    "Your drawing and frame effects stay intact. You can import the music file again later.",
                    color = t.textDim,
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    vm.removeMusic()
                    confirmRemove = false
                }) { UiText("Remove") }
            },
            dismissButton = { TextButton(onClick = { confirmRemove = false }) { UiText("Cancel") } },
            containerColor = t.panelStrong,
            icon = "MusicNote",
        )
    }

    // skipPartiallyExpanded makes the sheet open fully instead of stopping at a half-height state.
    PolishedSheet(
        onDismiss = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = t.panelStrong,
    ) {
            Column(
                Modifier
                    .padding(horizontal = 22.dp)
                    .padding(bottom = 28.dp),
            ) {
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    UiText(
                        "Animation sound",
                        Modifier.weight(1f),
                        fontSize = 22.sp,
                        fontWeight = FontWeight.Black,
                        color = t.text,
                    )
                }
                // Shown only while an import runs; cancelling the job makes pickMusic rethrow the
                // cancellation, and its finally block then clears the busy flag.
                if (isBusy) {
                    TextButton(onClick = { importJob?.cancel() }) {
                        UiText("Cancel import")
                    }
                }
                UiText(
                    "Add a soundtrack and frame effects, then continue drawing in the same animation.",
                    color = t.textDim,
                    fontSize = 12.sp,
                )
                // Switches the view model into animation mode with the timeline expanded, sets
                // playFrame to the current frame and closes the sheet; disabled during an import.
                TextButton(
                    onClick = {
                        vm.animationMode = true
                        vm.timelineCollapsed = false
                        vm.playFrame = vm.currentFrame
                        onDismiss()
                    },
                    enabled = !isBusy,
                ) { UiText("Open animation") }
                UiText(
                    "Scroll below for music, replacement and volume controls ↓",
                    color = t.textDim,
                    fontSize = 11.sp,
                )
                // The body below the header scrolls within 60% of the screen height.
                Column(
                    Modifier
                        .heightIn(max = LocalConfiguration.current.screenHeightDp.dp * 0.60f)
                        .verticalScroll(rememberScrollState()),
                ) {
                Spacer(Modifier.height(14.dp))

                // —— One effect for the current frame; the arrows and a drag on
                // the preview move between frames.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The thumbnail is recomputed when the frame or the drawing revision changes.
                    val frameKey = vm.currentFrame
                    // Reading revision here keys the remembered thumbnail on it, so a drawing edit
                    // regenerates the preview even when the frame stays the same.
                    val rev = vm.revision
                    val bitmap = remember(frameKey, rev) {
                        vm.frameThumbnail(vm.currentFrame).asImageBitmap()
                    }
                    // dragX holds horizontal pixels not yet turned into frame steps; scrubbed is
                    // the frame the current drag has reached.
                    var dragX by remember { mutableStateOf(0f) }
                    var scrubbed by remember { mutableStateOf(vm.currentFrame) }
                    // Enabled only when the current frame is not the first, so a tap never tries
                    // to step before the start.
                    UiText(
                        "◀", Modifier.semantics { contentDescription = tr("Previous frame") }.clip(CircleShape)
                            .pressable(enabled = frame > 1) { step(vm, -1) }.padding(10.dp), fontSize = 20.sp,
                        color = t.text,
                    )
                    Image(
                        bitmap = bitmap,
                        contentDescription = "Frame preview, drag to scrub",
                        modifier = Modifier.size(88.dp).clip(RoundedCornerShape(12.dp))
                            .background(Color.White)
                            .border(2.dp, InkColors.pink, RoundedCornerShape(12.dp))
                            .pointerInput(Unit) {
                                // Every 48 px of accumulated drag moves one frame. Dragging 110 px
                                // gives n = 2, moves two frames and leaves 110 % 48 = 14 px
                                // carried over. Dragging -60 px gives n = -1 because toInt
                                // truncates toward zero, leaving -12 px. The index is clamped to
                                // the timeline, and onDragStart resets both values so each drag
                                // starts from the selected frame.
                                detectHorizontalDragGestures(
                                    onDragStart = { dragX = 0f; scrubbed = vm.currentFrame },
                                    onHorizontalDrag = { _, drag ->
                                        dragX += drag
                                        val n = (dragX / 48f).toInt()
                                        val index = (vm.frames.indexOf(scrubbed) + n).coerceIn(0, vm.frames.lastIndex)
                                        scrubbed = vm.frames[index]
                                        dragX %= 48f
                                        vm.selectFrame(scrubbed)
                                    },
                                )
                            },
                    )
                    // Enabled only while the current frame is before the last one.
                    UiText(
                        "▶", Modifier.semantics { contentDescription = tr("Next frame") }.clip(CircleShape)
                            .pressable(enabled = frame < vm.frames.size) { step(vm, 1) }.padding(10.dp), fontSize = 20.sp,
                        color = t.text,
                    )
                    Spacer(Modifier.width(6.dp))
                    Column(Modifier.weight(1f)) {
                        UiText("Effect on frame ${frame} of ${vm.frames.size}", fontSize = 15.sp, fontWeight = FontWeight.Bold, color = t.text)
                        UiText(
                            cue?.let { "${it.emoji} ${tr(it.label)}" } ?: "No sound yet",
                            color = t.textDim, fontSize = 12.sp,
                        )
                        // beatFrames() is called on each recomposition; a current frame found in
                        // that collection gets the on-the-beat hint.
                        if (vm.currentFrame in vm.beatFrames()) {
                            UiText("♪ On the beat: great spot for an effect", color = InkColors.cyan, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                        }
                    }
                }
                UiText(
                    "Tap an effect to assign it to this frame and hear a preview.",
                    color = t.textDim,
                    fontSize = 12.sp,
                )
                Spacer(Modifier.height(8.dp))
                // Chips wrap onto new lines when the row runs out of width, with 8 dp gaps both
                // ways.
                FlowRow(
                    modifier = Modifier,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    val selected = cue
                    // One chip per Sfx entry in declaration order. A chip is highlighted when it
                    // equals the current frame's cue, and tapping it passes that option to setCue
                    // for the current frame.
                    Sfx.entries.forEach { option ->
                        val isSel = option == selected
                        // Clip BEFORE clickable so the ripple is bounded to
                        // the chip's shape.
                        Column(
                            Modifier.width(76.dp).clip(RoundedCornerShape(16.dp))
                                .background(
                                    if (isSel) t.accentSoft.copy(alpha = 0.3f)
                                    else Color.Transparent,
                                    CircleShape,
                                )
                                .semantics {
                                    // Screen readers hear the label plus ", selected" on the chip
                                    // that matches the current cue.
                                    contentDescription = "${option.label}, sound effect" +
                                        if (isSel) ", selected" else ""
                                }
                                .pressable(scaleDown = 0.9f) { vm.setCue(vm.currentFrame, option) }
                                .padding(vertical = 10.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            UiText(option.emoji, fontSize = 24.sp)
                            UiText(
                                option.label, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                                color = if (isSel) t.onAccent else t.text,
                            )
                        }
                    }
                }
                // Only shown when the frame has an effect; passing null to setCue clears it.
                if (cue != null) {
                    Spacer(Modifier.height(8.dp))
                    UiText(
                        "Remove sound from this frame", fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold, color = InkColors.pink,
                        modifier = Modifier.pressable() { vm.setCue(vm.currentFrame, null) }
                            .padding(vertical = 6.dp),
                    )
                }

                Spacer(Modifier.height(20.dp))

                // —— One track behind the whole timeline.
                UiText("Music", color = t.textDim, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                // Before beat detection has produced anything, this shows import guidance;
                // afterwards it reports the number of beats found.
                UiText(
                    if (vm.beats.isEmpty()) "Import up to 3 minutes. Music plays under your animation and is included in MP4 exports; GIF stays silent."
                    else "Found ${vm.beats.size} beats. Frames on a beat get a ♪ in the timeline.",
                    color = t.textDim, fontSize = 12.sp,
                )
                Spacer(Modifier.height(8.dp))
                // A null musicName means no track is loaded, so only the import button shows.
                // Otherwise the name row, Replace, and Volume controls appear.
                val music = vm.musicName
                if (music == null) {
                    ArtButton(
                        Icons.Rounded.MusicNote, "Import music", { pickLauncher.launch("audio/*") },
                        enabled = !isBusy,
                        size = 56.dp,
                    )
                } else {
                    Row(
                        Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp))
                            .background(t.accentSoft)
                            .padding(start = 14.dp, end = 6.dp, top = 6.dp, bottom = 6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        ) {
                        UiText("🎵", fontSize = 20.sp)
                        Spacer(Modifier.width(8.dp))
                        UiText(
                            music, Modifier.weight(1f), color = t.text,
                            maxLines = 1, overflow = TextOverflow.Ellipsis, fontWeight = FontWeight.SemiBold,
                        )
                        // Remove only raises confirmRemove; the actual removal happens in the
                        // confirmation dialog above. Disabled while an import is busy.
                        UiText(
                            "Remove",
                            Modifier.clip(CircleShape).pressable(enabled = !isBusy) { confirmRemove = true }
                                .padding(horizontal = 12.dp, vertical = 8.dp),
                            color = InkColors.pink, fontSize = 13.sp, fontWeight = FontWeight.Bold,
                        )
                    }
                    // Replacement goes through the same picker launcher and pickMusic path as the
                    // first import.
                    ArtButton(
                        Icons.Rounded.MusicNote, "Replace music", { pickLauncher.launch("audio/*") },
                        enabled = !isBusy,
                    )
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        UiText("Volume", Modifier.width(56.dp), color = t.textDim, fontSize = 12.sp)
                        // Writes each slider change straight into the view model within 0 to 1.
                        Slider(
                            value = vm.musicVolume,
                            onValueChange = { vm.musicVolume = it },
                            modifier = Modifier.weight(1f),
                            valueRange = 0f..1f,
                            colors = SliderDefaults.colors(thumbColor = Color.White, activeTrackColor = t.accent),
                        )
                        // Converts volume to a whole percentage by truncation: 0.456 shows as 45%.
                        UiText("${(vm.musicVolume * 100).toInt()}%", Modifier.width(40.dp), color = t.text, fontSize = 12.sp)
                    }
                }
                }
                // Placed after the scrolling column so an import error stays visible without
                // scrolling.
                error?.let {
                    UiText(it, color = InkColors.pink, fontSize = 13.sp, modifier = Modifier.padding(top = 6.dp))
                }
            }
        }
}

/** Reads the picked track and imports it, reporting a failure through [onError]
 *  and clearing the busy flag when done. */
private suspend fun pickMusic(
    model: app.altatra.canvas.CanvasViewModel,
    uri: android.net.Uri,
    context: android.content.Context,
    onError: (String) -> Unit,
    onBusy: (Boolean) -> Unit,
) {
    try {
        // Takes the display name from the first row of the resolver query. It falls back to
        // "Track" when the query returns null, has no rows, lacks the column or yields a null
        // string.
        val name = context.contentResolver.query(uri, null, null, null, null)?.use { c ->
            val i = c.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME)
            if (c.moveToFirst() && i >= 0) c.getString(i) else null
        } ?: "Track"
        // Reads the whole file into memory on the IO dispatcher. A null stream triggers error(),
        // which throws an IllegalStateException with the translated message; the catch below
        // reports it.
        val bytes = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
            context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
                ?: error(tr("Could not open the file."))
        }
        // importMusic receives the raw bytes, the display name and the resolver's MIME type, which
        // may be null.
        model.importMusic(
            source = bytes,
            name = name,
            mimeType = context.contentResolver.getType(uri),
        )
    } catch (cancelled: kotlinx.coroutines.CancellationException) {
        // CancellationException is itself an Exception, so this catch must come first. It rethrows
        // so a cancelled import ends quietly instead of being shown as an error.
        throw cancelled
    } catch (failure: Exception) {
        // Shows the exception's message, or a generic translated message when it has none.
        onError(failure.message ?: tr("Could not import that audio file."))
    } finally {
        // Runs on success, failure and cancellation alike, so the busy flag is cleared on every
        // path that reaches the try block.
        onBusy(false)
    }
}

// Moves the selection by delta frames, clamped to the timeline.
private fun step(model: app.altatra.canvas.CanvasViewModel, delta: Int) {
    // Clamps to the timeline: from the first frame with delta -1, the index -1 is coerced to 0 and
    // the selection stays on the first frame.
    val i = (model.frames.indexOf(model.currentFrame) + delta)
        .coerceIn(0, model.frames.lastIndex)
    model.selectFrame(model.frames[i])
}
