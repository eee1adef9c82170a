package app.altatra.canvas

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.altatra.designsystem.InkTokens
import app.altatra.designsystem.StudioButton
import app.altatra.designsystem.UiText
import app.altatra.designsystem.contextIcon
import app.altatra.engine.Easing

// State readers and writers and the motion preview panel content used by the selection actions.
private fun readPreviewOpen(state: MutableState<Boolean>): Boolean = state.value
private fun writePreviewOpen(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readFrameCount(state: MutableState<Int>): Int = state.value
private fun writeFrameCount(state: MutableState<Int>, value: Int) { state.value = value }
private fun readEasing(state: MutableState<Easing>): Easing = state.value
private fun readSquash(state: MutableState<Boolean>): Boolean = state.value
private fun writeSquash(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/**
 * Returns a lambda rather than acting at once, so it can be passed as a callback; it hides the
 * panel first, then clears the model's tween preview.
 */
private fun closeTweenPreview(model: CanvasViewModel, previewOpen: MutableState<Boolean>): () -> Unit = {
    writePreviewOpen(previewOpen, false)
    model.tweenPreview = null
}

@Composable
private fun BoxScope.selectionActionsContent(
    model: CanvasViewModel,
    tokens: InkTokens,
    previewOpen: MutableState<Boolean>,
    frameCount: MutableState<Int>,
    easing: MutableState<Easing>,
    squash: MutableState<Boolean>,
) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            UiText(
                "Motion preview",
                Modifier.weight(1f),
                tokens.text,
                14.sp,
                fontWeight = FontWeight.Bold,
            )
            // This close button only hides the panel and leaves model.tweenPreview in place,
            // unlike closeTweenPreview, which also clears it.
            StudioButton(Icons.Rounded.Close, "Close preview", { writePreviewOpen(previewOpen, false) })
        }
        Spacer(Modifier.height(6.dp))
        // Scrolls sideways because the frame, easing and squash chips together can be wider than
        // the panel.
        Row(
            Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Only these four presets are offered; the chip whose count matches the stored value
            // is marked selected and gets the longer "frames" label.
            listOf(3, 6, 9, 12).forEach { count ->
                TweenChip(
                    if (count == readFrameCount(frameCount)) "$count frames" else count.toString(),
                    count == readFrameCount(frameCount),
                ) { selectFrameCount(count, frameCount) }
            }
            // A thin divider separates the frame-count chips from the easing chips; the one below
            // separates easing from squash.
            Box(Modifier.width(1.dp).height(24.dp).background(tokens.panelBorder))
            Easing.entries.forEach { entry ->
                TweenChip(entry.label, entry == readEasing(easing)) { selectEasing(entry, easing) }
            }
            Box(Modifier.width(1.dp).height(24.dp).background(tokens.panelBorder))
            TweenChip(
                if (readSquash(squash)) "✓ Squash & stretch (+1 landing frame)" else "Squash & stretch",
                readSquash(squash),
            ) { writeSquash(squash, !readSquash(squash)) }
        }
        Spacer(Modifier.height(8.dp))
        // The label adds one to the frame count when squash is on, matching the "+1 landing frame"
        // chip text; the stored frame count itself stays at the chosen preset.
        StudioButton(
            icon = contextIcon("Check"),
            label = if (readSquash(squash)) {
                "Apply ${readFrameCount(frameCount) + 1} frames · squash & stretch"
            } else {
                "Apply ${readFrameCount(frameCount)} frames"
            },
            onClick = { applyTween(model, previewOpen, frameCount, easing, squash) },
            height = 56.dp,
        )
    }
}

private fun selectFrameCount(count: Int, frameCount: MutableState<Int>) {
    writeFrameCount(frameCount, count)
}

private fun selectEasing(entry: Easing, easing: MutableState<Easing>) {
    writeEasing(easing, entry)
}

private fun applyTween(
    model: CanvasViewModel,
    previewOpen: MutableState<Boolean>,
    frameCount: MutableState<Int>,
    easing: MutableState<Easing>,
    squash: MutableState<Boolean>,
) {
    // The frame count passed is the base count; the squash flag is passed separately, so the extra
    // landing frame shown in the button label is not added here.
    model.tweenSelection(readFrameCount(frameCount), readEasing(easing), readSquash(squash))
    // The panel closes after the tween is applied, so a second tap cannot apply it twice from the
    // same panel.
    writePreviewOpen(previewOpen, false)
}
