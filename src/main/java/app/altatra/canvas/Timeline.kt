/*
 * Draws the animation timeline panel and runs frame playback from the state held in
 * CanvasViewModel. Timeline shows either a compact stepper or a scrolling strip of frame
 * thumbnails, and below it a row of options for hold, loop mode, fps, sound and onion skin.
 * Playback starts when the play button writes a frame into playFrame. An effect then walks
 * vm.playbackSequence(), writing playFrame on every tick, and stops once any control sets
 * playFrame back to null. The private helpers wrap design-system buttons, and TimelineFrameItem
 * draws one thumbnail of the strip.
 */
package app.altatra.canvas

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.ChevronLeft
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material.icons.rounded.ContentCopy
import androidx.compose.material.icons.rounded.DeleteOutline
import androidx.compose.material.icons.rounded.ExpandLess
import androidx.compose.material.icons.rounded.ExpandMore
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.altatra.designsystem.ArtButton
import app.altatra.designsystem.ArtValueChoice
import app.altatra.designsystem.GlassPanel
import app.altatra.designsystem.Ink
import app.altatra.designsystem.InkColors
import app.altatra.designsystem.InkTokens
import app.altatra.designsystem.UiText
import app.altatra.designsystem.contextIcon
import app.altatra.designsystem.pressable

import kotlinx.coroutines.delay
import kotlin.math.max

/** Onion-skin tints: past frames pink, future frames blue. */
val OnionPast = Color(0xFFFF4F9A)
val OnionFuture = Color(0xFF2EC4E6)

@Composable
fun Timeline(vm: CanvasViewModel, modifier: Modifier = Modifier) {
    val t = Ink.tokens
    // Passing rev as a key to remember and LaunchedEffect below makes beat marks, thumbnails and
    // the playback loop refresh whenever the drawing changes.
    val rev = vm.revision
    // Playing is derived from playFrame alone: a non-null value means the playback effect at the
    // bottom is running, and null makes it exit.
    val playing = vm.playFrame != null
    val listState = rememberLazyListState()
    var showSound by remember { mutableStateOf(false) }
    // Beat frames are recomputed only when beats, revision, fps or loop mode change, not on every
    // recomposition.
    val beatFrames = remember(vm.beats, rev, vm.fps, vm.loopMode) {
        vm.beatFrames()
    }
    // The sheet stays open while showSound is true; the Sound chip sets it and the sheet's dismiss
    // callback clears it.
    if (showSound) SoundSheet(vm, { showSound = false })

    // auto-scroll the current frame into view (expanded mode only)
    LaunchedEffect(vm.currentFrame, vm.timelineCollapsed) {
        // Scrolls so the current frame lands about two items from the left edge: index 5 scrolls
        // to item 3, while index 1 clamps to 0 through max. An index of -1 (frame not found) and
        // collapsed mode both skip scrolling.
        val idx = vm.frames.indexOf(vm.currentFrame)
        if (idx >= 0 && !vm.timelineCollapsed) listState.animateScrollToItem(max(0, idx - 2))
    }

    GlassPanel(modifier, shape = RoundedCornerShape(24.dp), padding = PaddingValues(8.dp), false) {
        Column {
            // ── row 1: play + frames + collapse chevron ─────────────────
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Pausing writes null, which ends the playback loop at its next check. Playing
                // writes the current frame, which flips playing and starts the effect from that
                // frame.
                ArtButton(
                    Icons.Rounded.Pause.takeIf { playing } ?: Icons.Rounded.PlayArrow,
                    label = if (playing) "Pause" else "Play",
                    onClick = { vm.playFrame = if (playing) null else vm.currentFrame },
                )
                Spacer(Modifier.width(8.dp))

                if (vm.timelineCollapsed) {
                    // Compact stepper: "Frame N / M" + prev/next + add.
                    val idx = vm.frames.indexOf(vm.displayFrame)
                    SmallIcon(Icons.Rounded.ChevronLeft, "Previous frame") {
                        // playFrame is cleared before stepping so that playback stops and does not
                        // overwrite the frame the user moves to.
                        vm.playFrame = null; vm.stepFrame(-1)
                    }
                    UiText(
                        "Frame ${idx + 1} / ${vm.frames.size}",
                        modifier = Modifier.weight(1f),
                        color = t.text,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                    SmallIcon(Icons.Rounded.ChevronRight, "Next frame") {
                        vm.playFrame = null; vm.stepFrame(+1)
                    }
                    SmallIcon(Icons.Rounded.Add, "New frame") { vm.addFrame(false) }
                } else {
                    LazyRow(
                        modifier = Modifier.weight(1f),
                        state = listState,
                        contentPadding = PaddingValues(horizontal = 4.dp),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        // The list is copied once per composition and keyed by frame id, so
                        // thumbnails keep their identity when frames are inserted or reordered.
                        // The ids must be unique, because LazyRow rejects duplicate keys.
                        val frames = vm.frames.toList()
                        itemsIndexed(frames, key = { _, f -> f }) { _, frame ->
                            TimelineFrameItem(
                                frames = frames,
                                model = vm,
                                t = t,
                                revision = rev,
                                beatFrames = beatFrames,
                                index = frames.indexOf(frame),
                                frame = frame,
                            )
                        }
                    }
                    Spacer(Modifier.width(6.dp))
                    SmallIcon(Icons.Rounded.Add, "New frame") { vm.addFrame(false) }
                    SmallIcon(Icons.Rounded.ContentCopy, "Duplicate frame") { vm.addFrame(true) }
                    // Delete is disabled when only one frame is left, so the strip never becomes
                    // empty from here.
                    SmallIcon(Icons.Rounded.DeleteOutline, "Delete frame",
                        enabled = vm.frames.size > 1) { vm.deleteFrame() }
                }

                // Collapsing also hides the options row and stops the auto-scroll, because both
                // check timelineCollapsed.
                SmallIcon(
                    if (vm.timelineCollapsed) Icons.Rounded.ExpandLess else Icons.Rounded.ExpandMore,
                    if (vm.timelineCollapsed) "Show timeline" else "Hide timeline",
                ) { vm.timelineCollapsed = !vm.timelineCollapsed }
            }

            if (!vm.timelineCollapsed) {
                Spacer(Modifier.height(6.dp))
                // ── row 2: options strip ────────────────────────────────
                Row(
                    modifier = Modifier
                        .horizontalScroll(rememberScrollState())
                        .padding(start = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // Every hold control in this row reads and edits the selected frame, not the
                    // frame currently shown by playback.
                    val sel = vm.currentFrame
                    // Hold
                    OptionGroup("Hold") {
                        // Hold stays in the range 1 to 12 only because the buttons are disabled at
                        // the bounds; changeHold is called without a check here.
                        MiniButton("−", vm.holdOf(sel) > 1) { vm.changeHold(sel, -1) }
                        UiText(
                            "×${vm.holdOf(sel)}",
                            modifier = Modifier.width(30.dp),
                            color = t.text,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Bold,
                            textAlign = TextAlign.Center,
                        )
                        MiniButton("+", vm.holdOf(sel) < 12) { vm.changeHold(sel, +1) }
                    }
                    // Loop mode
                    Chip(
                        when (vm.loopMode) {
                            app.altatra.engine.LoopMode.Loop -> "🔁 Loop"
                            app.altatra.engine.LoopMode.PingPong -> "↔ Ping-pong"
                            app.altatra.engine.LoopMode.Once -> "▶ Once"
                        },
                        false,
                    ) { vm.cycleLoopMode() }
                    // FPS
                    Chip("${vm.fps} fps", false) {
                        val opts = listOf(4, 8, 12, 24)
                        // Cycles 4 → 8 → 12 → 24 → 4. An fps value outside the list gives indexOf
                        // -1, and (-1 + 1) % 4 = 0 selects 4.
                        vm.fps = opts[(opts.indexOf(vm.fps) + 1) % opts.size]
                    }
                    // Sound — opens the sound sheet
                    Chip(
                        if (vm.cues.isEmpty() && vm.musicName == null) "🔊 Sound"
                        else "🔊 Sound ✓",
                        showSound,
                    ) { showSound = true }
                    // Onion skin
                    Chip("👻 Onion", vm.onionSkin) { vm.onionSkin = !vm.onionSkin }
                    if (vm.onionSkin) {
                        OptionGroup("Before", tint = OnionPast) {
                            // Each onion count is kept between 0 and 3 only by disabling the
                            // buttons at the ends.
                            MiniButton("−", vm.onionBefore > 0) { vm.onionBefore -= 1 }
                            UiText("${vm.onionBefore}", modifier = Modifier.width(18.dp),
                                color = t.text, fontSize = 13.sp, fontWeight = FontWeight.Bold,
                                textAlign = TextAlign.Center)
                            MiniButton("+", vm.onionBefore < 3) { vm.onionBefore += 1 }
                        }
                        OptionGroup("After", tint = OnionFuture) {
                            MiniButton("−", vm.onionAfter > 0) { vm.onionAfter -= 1 }
                            UiText("${vm.onionAfter}", modifier = Modifier.width(18.dp),
                                color = t.text, fontSize = 13.sp, fontWeight = FontWeight.Bold,
                                textAlign = TextAlign.Center)
                            MiniButton("+", vm.onionAfter < 3) { vm.onionAfter += 1 }
                        }
                        // Shows the opacity as a whole percent, so 0.45 displays as "45%".
                        Chip("${(vm.onionOpacity * 100).toInt()}%", false) {
                            val opts = listOf(0.25f, 0.45f, 0.65f)
                            // The current value is matched with a 0.01 tolerance because it is a
                            // float. The cycle runs 0.25 → 0.45 → 0.65 → 0.25, and a value that
                            // matches none gives -1, which wraps to 0.25.
                            val i = opts.indexOfFirst { kotlin.math.abs(it - vm.onionOpacity) < 0.01f }
                            vm.onionOpacity = opts[(i + 1) % opts.size]
                        }
                    }
                }
            }
        }
    }

    // ── playback driver ─────────────────────────────────────────────────
    // onPlayStart/onPlayStop bracket playback; Once mode ends by clearing
    // playFrame. onPlayTick is told whether the frame differs from the
    // previous entry in the sequence, so a held frame isn't reported as a
    // new crossing.
    LaunchedEffect(playing, vm.fps, vm.loopMode, rev) {
        if (!playing) return@LaunchedEffect
        val seq = vm.playbackSequence()
        // Restarting from playFrame lets a relaunch caused by an fps or mode change continue from
        // the frame on screen instead of jumping back.
        val startFrame = vm.playFrame ?: vm.currentFrame
        // If the start frame is missing from the sequence, indexOf gives -1, which is clamped so
        // playback begins at the first entry.
        var i = max(seq.indexOf(startFrame), 0)
        vm.onPlayStart(i)
        try {
            while (vm.playFrame != null) {
                // The counter i keeps growing and is wrapped with modulo. For a sequence [A, A,
                // B], i = 4 gives pos 1 and shows A again, with crossing false because seq[0] is
                // also A.
                val pos = i % seq.size
                val target = seq[pos]
                // The pos == 0 test comes first so seq[pos - 1] is never read at index -1. The i
                // == 0 case flags the very first tick when playback starts at entry 0.
                val crossing = pos == 0 || seq[pos - 1] != target || i == 0
                vm.onPlayTick(target, crossing)
                vm.playFrame = target
                // The frame time uses integer milliseconds, so 12 fps waits 83 ms. The loop
                // re-checks playFrame only after the wait, so a pause takes effect at the next
                // tick.
                delay(1000L / vm.fps)
                i++
                if (vm.loopMode == app.altatra.engine.LoopMode.Once && i >= seq.size) {
                    // In Once mode, clearing playFrame after the last entry ends the while loop,
                    // so playing turns false and the finally block runs.
                    vm.playFrame = null
                }
            }
        } finally {
            // Covers cancellation too.
            vm.onPlayStop()
        }
    }
}

/**
 * Places a tinted caption in front of its controls in one padded row. The tint defaults to the dim
 * text color.
 */
@Composable
private fun OptionGroup(
    label: String,
    tint: Color = Ink.tokens.textDim,
    content: @Composable () -> Unit,
) {
    Row(
        modifier = Modifier.padding(start = 12.dp, top = 2.dp, end = 4.dp, bottom = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        UiText(label, color = tint, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.width(4.dp))
        content()
    }
}

/**
 * Only the label "+" maps to the Add icon and the "Increase" label; any other string, such as "−",
 * becomes Decrease.
 */
@Composable
private fun MiniButton(label: String, enabled: Boolean, onClick: () -> Unit) {
    ArtButton(
        contextIcon(if (label == "+") "Add" else "Decrease"),
        label = if (label == "+") "Increase" else "Decrease",
        onClick = onClick,
        enabled = enabled,
    )
}

@Composable
private fun Chip(label: String, selected: Boolean, onClick: () -> Unit) {
    // The icon key comes from the first matching word in the label, in this order. For example "🔁
    // Loop" gives Refresh, "12 fps" gives Movie, and a percent label falls through to
    // PaintOpacity.
    val icon = when {
        "Sound" in label -> "MusicNote"
        "Onion" in label -> "Layers"
        "Loop" in label -> "Refresh"
        "Ping-pong" in label -> "FlipHorizontal"
        "Once" in label -> "PlayArrow"
        "fps" in label -> "Movie"
        else -> "PaintOpacity"
    }
    // A separate value is passed only for the fps and percent chips; the other chips get null.
    ArtValueChoice(
        key = icon,
        label = label,
        value = label.takeIf { "fps" in it || "%" in it },
        on = selected,
        action = onClick,
    )
}

/**
 * One frame of the strip: its thumbnail, number and hold, outlined when it is the current frame
 * and marked when it falls on a beat; a tap selects it. [revision] only refreshes the thumbnail.
 */
@Composable
private fun TimelineFrameItem(
    frames: List<Long>,
    model: CanvasViewModel,
    t: InkTokens,
    revision: Int,
    beatFrames: Set<Long>,
    index: Int,
    frame: Long,
) {
    // The current frame gets a thicker accent border and brighter number text than the other
    // frames.
    val current = frame == model.currentFrame
    // The bitmap is rebuilt only when the frame, the drawing revision or the frame count changes,
    // so scrolling the strip does not redraw thumbnails.
    val thumb = remember(frame, revision, frames.size) { model.frameThumbnail(frame).asImageBitmap() }
    val shape = RoundedCornerShape(10.dp)
    Column(
        Modifier.pressable(scaleDown = 0.94f) { model.playFrame = null; model.selectFrame(frame) },
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box {
            Image(
                thumb, "Frame ${index + 1}",
                Modifier.size(52.dp).clip(shape).background(Color.White)
                    .border(if (current) 3.dp else 1.dp, if (current) t.accent else t.panelBorder, shape),
            )
            // The small pink square in the top corner of the thumbnail is the beat marker.
            if (frame in beatFrames) Box(Modifier.padding(4.dp).size(8.dp).clip(shape).background(InkColors.pink))
        }
        val hold = model.holdOf(frame)
        // A frame held longer shows its hold after its number, so the third frame with hold 2
        // reads "3 ×2".
        UiText(if (hold > 1) "${index + 1} ×$hold" else "${index + 1}", color = if (current) t.text else t.textDim, fontSize = 11.sp, translate = false)
    }
}
