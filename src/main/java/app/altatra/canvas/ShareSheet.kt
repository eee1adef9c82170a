/*
 * Shows a bottom sheet that exports the current artwork as an MP4, GIF, reel, timelapse or PNG and
 * hands the finished file to the system share chooser. Each option row calls make with a MIME type
 * and a suspend block that runs one of the view model's exporters and reports progress through a
 * callback. make keeps the shared progress, cancel, error and retry state, so the whole sheet can
 * lock itself while one export runs. When the export finishes, it waits until the screen is
 * resumed, calls send and closes the sheet. ReelsStudio gathers the length, caption and theme for
 * a reel and passes them back through the same make path.
 */
package app.altatra.canvas

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Animation
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Gif
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner

import app.altatra.brushes.BrushCatalog
import app.altatra.designsystem.ArtButton
import app.altatra.designsystem.ArtValueChoice
import app.altatra.designsystem.Ink
import app.altatra.designsystem.InkColors
import app.altatra.designsystem.PolishedSheet
import app.altatra.designsystem.UiIcon
import app.altatra.designsystem.UiText
import app.altatra.designsystem.contextIcon
import app.altatra.doc.Mark
import app.altatra.export.AnimationExporter
import app.altatra.export.TimelapseExporter

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/** Share sheet: animation video, GIF, reel, timelapse video or a still PNG. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ShareSheet(vm: CanvasViewModel, onDismiss: () -> Unit) {
    val t = Ink.tokens
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // The badge choice is stored in a private preferences file, keyed on the context so a new
    // context reopens it.
    val prefs = remember(ctx) { ctx.getSharedPreferences("exports", Context.MODE_PRIVATE) }
    // Defaults to true, so the badge is on until the user turns it off once; after that the stored
    // value wins.
    val badge = remember { mutableStateOf(prefs.getBoolean("badge", true)) }
    // Null means idle; any number from 0 to 1 means an export is running. Every disabled state in
    // the sheet is derived from this one value.
    val progress = remember { mutableStateOf<Float?>(null) }
    var reelsOpen by remember { mutableStateOf(false) }
    var videoFraming by remember { mutableStateOf(AnimationExporter.Framing.Fit) }
    val exportJob = remember { mutableStateOf<Job?>(null) }
    val exportError = remember { mutableStateOf<String?>(null) }
    // Holds a closure that repeats the most recent make call with the same MIME type and block, so
    // "Try again" can rerun a failed export without knowing which option started it.
    var lastExport by remember { mutableStateOf<(() -> Unit)?>(null) }
    // Set when Cancel is tapped and cleared in make's finally block. It swaps the percent label
    // for a cancelling message and disables the button so it can't be tapped twice.
    val cancelling = remember { mutableStateOf(false) }
    val exporting = progress.value != null
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    /** Opens the system chooser for the exported file. */
    fun send(uri: Uri, mime: String) {
        val intent = Intent(Intent.ACTION_SEND)
            .setType(mime)
            .putExtra(Intent.EXTRA_STREAM, uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // The read grant flag covers URIs in the intent's data and ClipData, not in extras, so the
        // same URI is also placed in ClipData to let the chosen app open the stream.
        intent.clipData = ClipData.newRawUri("Cyrink artwork", uri)
        // Runs inside make's coroutine, so an ActivityNotFoundException thrown here is caught
        // there and shown as the "no app" message.
        ctx.startActivity(Intent.createChooser(intent, "Share your art"))
    }

    // Runs one export at a time; shares the result once the screen is resumed again.
    fun make(mime: String, block: suspend ((Float) -> Unit) -> Uri) {
        // Enforces a single export: a second tap while progress is non-null is ignored rather than
        // queued.
        if (progress.value != null) return
        exportError.value = null
        progress.value = 0f
        cancelling.value = false
        // The closure captures this exact call, so retrying a GIF export reruns the GIF exporter
        // with the same arguments.
        lastExport = { make(mime, block) }
        val job = scope.launch {
            try {
                // Captured here because the progress lambda below may be invoked from the
                // exporter's own context. Checking this job's context makes a cancelled export
                // stop at its next progress report.
                val jobContext = coroutineContext
                val uri = block { value ->
                    jobContext.ensureActive()
                    // Clamps the reported value, so an exporter reporting 1.2 shows 100% and a
                    // negative value shows 0%.
                    progress.value = value.coerceIn(0f, 1f)
                }
                // Checked again after the block returns, so a cancel that lands after the last
                // progress report still prevents sharing.
                jobContext.ensureActive()
                // currentStateFlow is a StateFlow, so this returns at once if the screen is
                // already resumed. Otherwise it suspends until the user comes back, which keeps
                // the chooser from being launched from the background.
                lifecycle.currentStateFlow.first { it.isAtLeast(Lifecycle.State.RESUMED) }
                jobContext.ensureActive()
                send(uri, mime)
                onDismiss()
            } catch (e: CancellationException) {
                // CancellationException is itself an Exception, so without this rethrow a user
                // cancel would fall into the generic branch below and show the failure message.
                throw e
            } catch (e: ActivityNotFoundException) {
                exportError.value = "No app is available to share this file. Install a compatible app and try again."
            } catch (e: Exception) {
                Log.w("Cyrink", "export failed", e)
                exportError.value =
                    "Couldn't finish the export. Check free storage and try again. Your drawing is safe."
            } finally {
                // Runs on success, failure and cancel alike, which unlocks the sheet. A cancel
                // leaves exportError null, so no message appears.
                progress.value = null
                cancelling.value = false
                exportJob.value = null
            }
        }
        // Stores the handle so the Cancel button can reach this job; the finally block clears it
        // when the job ends.
        exportJob.value = job
    }

    PolishedSheet(
        onDismiss = { if (progress.value == null) onDismiss() },
        sheetState = sheetState,
        containerColor = t.panelStrong,
        enabled = !exporting,
    ) {
        Column(
            Modifier
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 22.dp)
                .padding(bottom = 30.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                UiText(
                    "Share your art",
                    Modifier.weight(1f),
                    color = t.text,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
            UiText("Show the world how you made it.", color = t.textDim, fontSize = 14.sp)
            // Announced politely by accessibility services when it appears, so a failure is heard
            // without moving focus.
            exportError.value?.let { message ->
                Column(
                    Modifier
                        .fillMaxWidth()
                        .padding(top = 12.dp)
                        .semantics { liveRegion = LiveRegionMode.Polite },
                ) {
                    UiText(message, color = InkColors.pink, fontSize = 14.sp)
                    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                        // lastExport is only null before the first export, and this message can
                        // only appear after one has been attempted.
                        TextButton(onClick = { lastExport?.invoke() }) { UiText("Try again") }
                        TextButton(onClick = { exportError.value = null }) { UiText("Dismiss") }
                    }
                }
            }
            progress.value?.let { p ->
                UiText(
                    if (cancelling.value) "Cancelling…" else "Preparing your art… ${(p * 100).toInt()}%",
                    Modifier.padding(top = 12.dp),
                    color = t.text,
                )
                LinearProgressIndicator(
                    progress = { p },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 8.dp),
                    color = InkColors.pink,
                    trackColor = t.accentSoft,
                )
                TextButton(
                    enabled = !cancelling.value,
                    onClick = {
                        cancelling.value = true
                        exportJob.value?.cancel()
                    },
                ) { UiText("Cancel") }
            }
            Spacer(Modifier.height(18.dp))
            // Animation exports are offered only when they can differ from a still image: in
            // animation mode, with more than one frame, or when the current history holds any Ink
            // mark whose brush is marked live.
            if (vm.animationMode || vm.frames.size > 1 ||
                vm.history.current.any { it is Mark.Ink && BrushCatalog.get(it.brushId).live }
            ) {
                ShareOption(
                    Icons.Filled.Animation,
                    "Animation video",
                    "${vm.frames.size} drawing frames · Live brush motion included in MP4",
                    Brush.linearGradient(listOf(InkColors.pink, InkColors.cyan)),
                    enabled = !exporting,
                ) {
                    make("video/mp4") { op ->
                        vm.exportAnimation(gif = false, watermark = badge.value, framing = videoFraming, onProgress = op)
                    }
                }
                Row(
                    Modifier.padding(top = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    UiText("Video framing", color = t.textDim, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                    AnimationExporter.Framing.entries.forEach { option ->
                        Chip(
                            "${option.label}${if (option == AnimationExporter.Framing.Fit) " · whole art" else " · full screen"}",
                            option == videoFraming,
                        ) { videoFraming = option }
                    }
                }
                Spacer(Modifier.height(10.dp))
                ShareOption(
                    Icons.Filled.Gif,
                    "Animated GIF",
                    "Loops in chats and messages",
                    Brush.linearGradient(listOf(InkColors.cyan, InkColors.pink)),
                    enabled = !exporting,
                ) {
                    make("image/gif") { op -> vm.exportAnimation(gif = true, watermark = false, onProgress = op) }
                }
                Spacer(Modifier.height(10.dp))
            }
            ShareOption(
                Icons.Filled.AutoAwesome,
                "Reels Studio",
                "Caption, colors, bouncy reveal and an end card",
                Brush.linearGradient(listOf(InkColors.pink, InkColors.violet)),
                enabled = !exporting,
            ) { reelsOpen = !reelsOpen }
            // ReelsStudio leaves the composition when collapsed, so its length, caption and theme
            // reset to their defaults each time it is reopened.
            if (reelsOpen) {
                ReelsStudio(vm.meta.title, enabled = !exporting) { options ->
                    make("video/mp4") { op -> vm.exportTimelapse(badge.value, op, options) }
                }
            }
            Spacer(Modifier.height(10.dp))
            ShareOption(
                Icons.Filled.Movie,
                "Timelapse video",
                "9:16 MP4 for TikTok, Reels and Shorts",
                Brush.linearGradient(listOf(InkColors.violet, InkColors.pink)),
                enabled = !exporting,
            ) {
                make("video/mp4") { op -> vm.exportTimelapse(badge.value, op) }
            }
            Spacer(Modifier.height(10.dp))
            ShareOption(
                Icons.Filled.Image,
                "Image (PNG)",
                "${vm.meta.width}×${vm.meta.height} · Still image; Live brushes appear paused",
                Brush.linearGradient(listOf(InkColors.cyan, InkColors.violet)),
                enabled = !exporting,
            ) {
                // Uses the still exporter, which never reports progress, so the bar stays at 0%
                // until the PNG is ready.
                make("image/png") { op -> vm.exportPng() }
            }
            Spacer(Modifier.height(14.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    UiText("Add a small Cyrink badge", color = t.text, fontWeight = FontWeight.SemiBold)
                    UiText(
                        "MP4 videos only. PNG and GIF stay clean. Your choice is remembered.",
                        color = t.textDim,
                        fontSize = 12.sp,
                    )
                }
                Switch(
                    badge.value,
                    {
                        badge.value = it
                        // apply writes in the background, so the toggle responds at once and the
                        // value is read back the next time the sheet opens.
                        prefs.edit().putBoolean("badge", it).apply()
                    },
                    enabled = !exporting,
                    colors = SwitchDefaults.colors(checkedTrackColor = InkColors.violet),
                )
            }
        }
    }
}

/**
 * Renders one tappable option row with an icon, a bold title and a dimmed subtitle; enabled
 * controls both the click and the icon's dimming.
 */
@Composable
private fun ShareOption(icon: ImageVector, title: String, subtitle: String, brush: Brush, enabled: Boolean, onClick: () -> Unit) {
    val t = Ink.tokens
    Row(
        Modifier
            .fillMaxWidth()
            .semantics(mergeDescendants = true) {}
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(horizontal = 4.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(56.dp), contentAlignment = Alignment.Center) {
            // Known options show a named "Export.*" vector instead of the passed icon.
            val exportIconName = when (title) {
                "Image (PNG)" -> "Image"
                "Timelapse video" -> "Videocam"
                "Animation video" -> "Videocam"
                "Reels Studio" -> "Movie"
                "Animated GIF" -> "Gif"
                else -> null
            }
            // Keyed on the name and the passed icon, so the vector is rebuilt only when one of
            // them changes, not on every recomposition.
            val shownIcon = remember(exportIconName, icon) {
                if (exportIconName == null) {
                    icon
                } else {
                    ImageVector.Builder("Export.$exportIconName", 48.dp, 48.dp, 48f, 48f).build()
                }
            }
            // Disabled rows draw the icon at 32% of the text color's alpha instead of hiding it.
            UiIcon(shownIcon, null, Modifier.size(48.dp), if (enabled) t.text else t.text.copy(alpha = 0.32f))
        }
        Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f)) {
            UiText(title, color = t.text, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            UiText(subtitle, color = t.textDim, fontSize = 12.sp)
        }
    }
}

/** Reels Studio panel: length, caption and color theme for a reel export. */
@Composable
private fun ReelsStudio(title: String, enabled: Boolean, onMake: (TimelapseExporter.Options) -> Unit) {
    val t = Ink.tokens
    var seconds by remember { mutableStateOf(15) }
    // An artwork whose title starts with "Untitled" starts with an empty caption, so the
    // placeholder shows instead of the default name.
    var caption by remember { mutableStateOf(if (title.startsWith("Untitled")) "" else title) }
    var theme by remember { mutableStateOf(TimelapseExporter.Theme.Galaxy) }

    Column(Modifier.fillMaxWidth().padding(top = 10.dp, bottom = 12.dp)) {
        UiText("Length", color = t.textDim, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(6.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Chip labels such as "15s" match Chip's seconds pattern, so these chips get the
            // history icon and show their value.
            listOf(15, 30, 60).forEach { option -> Chip("${option}s", option == seconds) { seconds = option } }
        }

        Spacer(Modifier.height(12.dp))
        UiText("Caption", color = t.textDim, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(6.dp))
        BasicTextField(
            value = caption,
            onValueChange = { if (it.length <= 40) caption = it },
            textStyle = TextStyle(color = t.text, fontSize = 14.sp),
            singleLine = true,
            cursorBrush = SolidColor(t.accent),
            decorationBox = { inner ->
                Box(
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .background(t.panelStrong)
                        .padding(horizontal = 12.dp, vertical = 10.dp),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // Drawn before inner() so the placeholder sits under the cursor and disappears
                    // as soon as one character is typed.
                    if (caption.isEmpty()) UiText("Say something about your art…", color = t.textDim, fontSize = 14.sp)
                    inner()
                }
            },
        )

        Spacer(Modifier.height(12.dp))
        UiText("Colors", color = t.textDim, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(6.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            TimelapseExporter.Theme.entries.forEach { option ->
                val selected = option == theme
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Box(
                        Modifier
                            .size(42.dp)
                            .clip(RoundedCornerShape(12.dp))
                            .background(Brush.linearGradient(option.colors.map { Color(it) }))
                            .then(if (selected) Modifier.selectedBorder(t.accent) else Modifier)
                            .clickable { theme = option },
                    )
                    UiText(option.label, color = if (selected) t.text else t.textDim, fontSize = 11.sp)
                }
            }
        }

        Spacer(Modifier.height(14.dp))
        ArtButton(
            contextIcon("PlayArrow"),
            "Make my reel ✨",
            { onMake(TimelapseExporter.Options.reel(seconds, caption, theme, true)) },
            Modifier,
            false,
            enabled,
            56.dp,
        )
    }
}

/**
 * Draws a 3dp outline in the given color with the same 12dp corner radius used by the swatch clip.
 */
private fun Modifier.selectedBorder(c: Color): Modifier =
    this.border(3.dp, c, RoundedCornerShape(12.dp))

/**
 * Picks an icon from the label text alone: a whole label of digits followed by "s" gets the
 * history icon, a label containing "whole art" gets the portrait-crop icon, and anything else gets
 * fullscreen.
 */
@Composable
private fun Chip(label: String, on: Boolean, onClick: () -> Unit) {
    // matches requires the entire label to fit, so "15s" matches but "Fit · 15s" does not.
    val matches = Regex("[0-9]+s").matches(label)
    val icon = when {
        matches -> "History"
        "whole art" in label -> "CropPortrait"
        else -> "Fullscreen"
    }
    // Only length chips pass their label as the value argument; framing chips pass null there.
    ArtValueChoice(icon, label, if (matches) label else null, on, onClick)
}
