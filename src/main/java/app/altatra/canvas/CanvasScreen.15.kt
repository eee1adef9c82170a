package app.altatra.canvas

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.BlurOn
import androidx.compose.material.icons.rounded.Brush
import androidx.compose.material.icons.rounded.Category
import androidx.compose.material.icons.rounded.Colorize
import androidx.compose.material.icons.rounded.CropPortrait
import androidx.compose.material.icons.rounded.EmojiEmotions
import androidx.compose.material.icons.rounded.Fingerprint
import androidx.compose.material.icons.rounded.FormatColorFill
import androidx.compose.material.icons.rounded.Fullscreen
import androidx.compose.material.icons.rounded.Gesture
import androidx.compose.material.icons.rounded.Movie
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material.icons.rounded.TextFields
import androidx.compose.material.icons.rounded.Tune
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.altatra.designsystem.InkTokens
import app.altatra.designsystem.StudioButton
import app.altatra.designsystem.UiText
import app.altatra.designsystem.contextIcon
import app.altatra.doc.PaintMode

// Content of the compact layout's bottom sheet, one branch per sheet kind.
@Composable
private fun CompactSheet(
    model: CanvasViewModel,
    state: MutableState<Sheet>,
    tk: InkTokens,
    onVectorWorkbench: (() -> Unit)?,
) {
    when (state.value) {
        // Nothing is shown when no sheet kind is selected.
        Sheet.None -> Unit
        Sheet.Brushes ->
            BrushLibrary(
                model,
                Modifier.fillMaxSize(),
                onClose = { state.value = Sheet.None },
                onDismiss = { state.value = Sheet.None },
                false,
            )
        Sheet.Tools -> {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                val tools = listOf(
                    Triple(Icons.Rounded.Brush, "Brush", Tool.Brush),
                    Triple(InkIcons.eraser, "Eraser", Tool.Eraser),
                    Triple(Icons.Rounded.FormatColorFill, "Fill", Tool.Fill),
                    Triple(Icons.Rounded.Gesture, "Lasso", Tool.Lasso),
                    Triple(Icons.Rounded.Category, "Shapes", Tool.Shape),
                    Triple(Icons.Rounded.TextFields, "Text", Tool.Text),
                    Triple(Icons.Rounded.Colorize, "Picker", Tool.Eyedropper),
                    Triple(Icons.Rounded.Fingerprint, "Smudge", Tool.Smudge),
                    Triple(Icons.Rounded.BlurOn, "Blur", Tool.Blur),
                )
                // Lays the nine tools out three per row; a count not divisible by three leaves a
                // shorter last row whose buttons widen to fill it, because each has weight 1.
                tools.chunked(3).forEach { row ->
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        row.forEach { (icon, label, tool) ->
                            StudioButton(icon, label, { pickTool(tool, model, state) }, Modifier.weight(1f), model.tool == tool)
                        }
                    }
                }
                // The vector workbench entry, its divider and its note appear only when a callback
                // is supplied; a null callback hides all three.
                if (onVectorWorkbench != null) {
                    HorizontalDivider(color = tk.panelBorder)
                    OutlinedButton(
                        onClick = { dismissAndRun(onVectorWorkbench, state) },
                        modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp),
                    ) {
                        UiText(L.vectorWorkbench)
                    }
                    UiText("Open a separate vector project. Your drawing is saved first.", color = tk.textDim, fontSize = 11.sp)
                }
            }
        }
        Sheet.Project -> Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(Modifier.fillMaxWidth()) {
                StudioButton(Icons.Rounded.Fullscreen, "Focus", { focusCanvas(model, state) }, Modifier.weight(1f))
                StudioButton(
                    Icons.Rounded.Movie,
                    "Animate",
                    {
                        // Toggles both ways, yet the timeline is collapsed and any preview frame
                        // is cleared either way, so animation mode always starts or ends from a
                        // collapsed timeline with no frame playing.
                        model.animationMode = !model.animationMode
                        model.timelineCollapsed = true
                        model.playFrame = null
                        state.value = Sheet.None
                    },
                    Modifier.weight(1f),
                    model.animationMode,
                )
                StudioButton(
                    Icons.Rounded.CropPortrait,
                    "Fit canvas",
                    {
                        // Closing the sheet after fitting lets the refit canvas be seen without
                        // the sheet covering it.
                        model.fitToScreen()
                        state.value = Sheet.None
                    },
                    Modifier.weight(1f),
                )
            }
            Row(Modifier.fillMaxWidth()) {
                StudioButton(Icons.Rounded.EmojiEmotions, "Stickers", { openStickers(model, state) }, Modifier.weight(1f))
                StudioButton(
                    Icons.Rounded.Tune,
                    "Adjust",
                    {
                        // Adjust always opens on hue/saturation; the sheet then closes so the
                        // adjustment is visible on the canvas.
                        model.startAdjust(AdjustKind.HueSat)
                        state.value = Sheet.None
                    },
                    Modifier.weight(1f),
                )
                StudioButton(
                    Icons.Rounded.Settings,
                    "Appearance & language",
                    { openAppearance(model, state) },
                    Modifier.weight(1f),
                )
            }
            ImageMenuButton(model)
            // Each tap advances to the next symmetry setting, and the button text shows the
            // setting now in use.
            TextButton(onClick = { model.cycleSymmetry() }) { UiText(model.symmetry.label) }
            TextButton(onClick = { model.reelGuide = !model.reelGuide }) { UiText(L.reelGuide) }
        }
        Sheet.Options -> Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            UiText("Drawing mode", color = tk.text, fontSize = 13.sp)
            Row(Modifier.fillMaxWidth()) {
                // One button per PaintMode entry; any entry other than Vector is shown with the
                // pixel icon and the "Pixel" label.
                PaintMode.entries.forEach { mode ->
                    StudioButton(
                        contextIcon(if (mode == PaintMode.Vector) "ModeVector" else "ModePixel"),
                        if (mode == PaintMode.Vector) "Vector" else "Pixel",
                        { model.paintMode = mode },
                        Modifier.weight(1f),
                        model.paintMode == mode,
                        enabled = !model.stroking && !model.busy && model.pendingEffects.isEmpty(),
                    )
                }
            }
            // The recognition switch and keep-original action only exist in vector mode; in pixel
            // mode this block is skipped entirely.
            if (model.paintMode == PaintMode.Vector) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    UiText("Automatic shape recognition", Modifier.weight(1f), color = tk.text, fontSize = 12.sp)
                    Switch(
                        checked = model.recognizeOnLift,
                        onCheckedChange = { model.recognizeOnLift = it },
                        enabled = !model.stroking && !model.busy && model.pendingEffects.isEmpty(),
                    )
                }
                if (model.canKeepOriginalStroke) {
                    TextButton(onClick = { model.keepOriginalStroke() }) { UiText(L.keepOriginalStroke) }
                }
            }
            ToolOptions(model, Modifier.fillMaxWidth())
            ContextBrushSlider(model, Modifier.fillMaxWidth())
            // The hint is shown only while the lasso is the active tool.
            if (model.tool == Tool.Lasso) UiText("Drag a selection to move it. Pinch to resize and rotate.", color = tk.textDim, fontSize = 12.sp)
        }
        Sheet.Colors -> ColorPanel(model)
        Sheet.Layers -> LayersPanel(model)
    }
}
