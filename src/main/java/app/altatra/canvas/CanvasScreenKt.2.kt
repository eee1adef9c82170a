package app.altatra.canvas

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Redo
import androidx.compose.material.icons.automirrored.rounded.Undo
import androidx.compose.material.icons.rounded.Brush
import androidx.compose.material.icons.rounded.Category
import androidx.compose.material.icons.rounded.Colorize
import androidx.compose.material.icons.rounded.Home
import androidx.compose.material.icons.rounded.IosShare
import androidx.compose.material.icons.rounded.Layers
import androidx.compose.material.icons.rounded.MoreHoriz
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.altatra.designsystem.EditorInspector
import app.altatra.designsystem.InkTokens
import app.altatra.designsystem.StudioButton
import app.altatra.designsystem.UiText
import app.altatra.designsystem.contextIcon
import app.altatra.designsystem.tr
import app.altatra.doc.PaintMode

// Compact canvas layout: drawing surface, top bar, bottom tool strip, adjust panel
// and the sheet inspector, which docks to the right on wide windows.
@Composable
private fun BoxWithConstraintsScope.compactLayout(
    model: CanvasViewModel,
    tokens: InkTokens,
    sheet: MutableState<Sheet>,
    onBack: () -> Unit,
    onShare: () -> Unit,
    onAction: () -> Unit,
) {
    // Docking to the right needs at least 840dp of width and 320dp of height; any smaller window
    // gets the bottom sheet.
    val wideTablet = maxWidth >= 840.dp && maxHeight >= 320.dp
    val inspectorWidth = 300.dp
    // The bottom sheet takes 60% of the height, capped at 440dp; at 600dp of height that gives
    // 360dp.
    val inspectorHeight = minOf(maxHeight * 0.6f, 440.dp)
    val density = LocalDensity.current
    val status = WindowInsets.statusBars.getTop(density)
    val navigation = WindowInsets.navigationBars.getBottom(density)
    with(density) {
        // Order is left, top, right, bottom in pixels. Top clears the 56dp bar plus the status
        // bar. Right reserves 20dp plus the 300dp inspector only when it docks on a wide window.
        // Bottom grows from 132dp to 220dp in animation mode to clear the timeline. With 3x
        // density and no docked sheet, left and right are both 36px.
        model.setFitInsets(
            12.dp.toPx(),
            56.dp.toPx() + status,
            if (wideTablet && sheet.value != Sheet.None) (20.dp + inspectorWidth).toPx() else 12.dp.toPx(),
            (if (model.animationMode) 220.dp else 132.dp).toPx() + navigation,
        )
    }
    DrawingSurface(model, Modifier.fillMaxSize(), gridOverride = null, readOnly = false)
    Row(
        Modifier.align(Alignment.TopCenter).statusBarsPadding().fillMaxWidth().background(tokens.backgroundSolid).padding(horizontal = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        StudioButton(Icons.Rounded.Home, "Gallery", onBack, accent = false)
        Column(
            Modifier.weight(1f).heightIn(min = 48.dp).clickable {
                toggleSheet(sheet, Sheet.Project)
            }.padding(horizontal = 6.dp),
            verticalArrangement = Arrangement.Center,
        ) {
            // The document title is user text, so it is not passed through translation.
            UiText(model.meta.title, color = tokens.text, size = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, translate = false)
            Row(verticalAlignment = Alignment.CenterVertically) {
                UiText(if (model.animationMode) "Frame animation" else "Drawing", size = 10.sp, color = tokens.textDim)
                Icon(Icons.Rounded.MoreHoriz, null, Modifier.padding(start = 6.dp).size(16.dp), tokens.textDim)
            }
        }
        // Reading revision subscribes this composition to history changes, so the undo and redo
        // enabled states below refresh after each edit; removing this read can leave them stale.
        model.revision
        StudioButton(Icons.AutoMirrored.Rounded.Undo, "Undo", { model.undo() }, enabled = model.history.canUndo, accent = false)
        StudioButton(Icons.AutoMirrored.Rounded.Redo, "Redo", { model.redo() }, enabled = model.history.canRedo, accent = false)
        // Any open sheet is closed before the share callback runs.
        StudioButton(Icons.Rounded.IosShare, "Share", { sheet.value = Sheet.None; onShare() }, accent = false)
    }

    Column(
        Modifier.align(Alignment.BottomCenter).navigationBarsPadding().fillMaxWidth().background(tokens.backgroundSolid),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The timeline is hidden while a tween preview is showing, even in animation mode.
        if (model.animationMode && model.tweenPreview == null) {
            Timeline(model, Modifier.fillMaxWidth().heightIn(max = 156.dp))
        }
        // The tool status row is shown only when nothing is selected and no lesson is running.
        if (model.selection.isEmpty && model.lesson == null) {
            Row(Modifier.fillMaxWidth().heightIn(min = 48.dp).padding(horizontal = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                UiText(
                    if (model.tool == Tool.Brush) model.brushSpec.name else tr(model.tool.name),
                    Modifier.weight(1f),
                    color = tokens.textDim,
                    size = 11.sp,
                    maxLines = 1,
                    translate = false,
                )
                TextButton({ toggleSheet(sheet, Sheet.Options) }) {
                    UiText(if (model.tool == Tool.Lasso) "Selection settings" else "Tool settings", size = 12.sp)
                }
                if (model.tool == Tool.Brush || model.tool == Tool.Eraser) {
                    // The size shown is truncated to whole pixels, so 12.7 shows as "12 px". The
                    // eraser keeps its own size apart from the brush size.
                    UiText((if (model.tool == Tool.Eraser) model.eraserSize else model.size).toInt().toString() + " px", color = tokens.text, size = 11.sp, translate = false)
                }
            }
        }
        HorizontalDivider(color = tokens.panelBorder)
        Row(
            Modifier.widthIn(max = 560.dp).fillMaxWidth().padding(horizontal = 4.dp, vertical = 3.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The brush tool is picked first, then the brush library sheet is toggled.
            StudioButton(Icons.Rounded.Brush, "Brush library", { chooseTool(model, sheet, Tool.Brush); toggleSheet(sheet, Sheet.Brushes) }, Modifier.weight(1f), selected = model.tool == Tool.Brush, label = "Brush", stacked = true)
            StudioButton(Icons.Rounded.Category, "Tool picker", { toggleSheet(sheet, Sheet.Tools) }, Modifier.weight(1f), selected = sheet.value == Sheet.Tools, label = "Tools", stacked = true)
            StudioButton(contextIcon("MotionSelect"), "Select", { chooseTool(model, sheet, Tool.Lasso) }, Modifier.weight(1f), selected = model.tool == Tool.Lasso, stacked = true)
            // The label and icon follow the paint mode, but the button opens the same options
            // sheet as the settings button.
            StudioButton(contextIcon(if (model.paintMode == PaintMode.Vector) "ModeVector" else "ModePixel"), if (model.paintMode == PaintMode.Vector) "Vector" else "Pixel", { toggleSheet(sheet, Sheet.Options) }, Modifier.weight(1f), selected = sheet.value == Sheet.Options, stacked = true)
            StudioButton(Icons.Rounded.Colorize, "Colors", { toggleSheet(sheet, Sheet.Colors) }, Modifier.weight(1f), selected = sheet.value == Sheet.Colors, label = "Color", stacked = true)
            StudioButton(Icons.Rounded.Layers, "Layers", { toggleSheet(sheet, Sheet.Layers) }, Modifier.weight(1f), selected = sheet.value == Sheet.Layers, stacked = true)
        }
    }

    if (model.adjust != null) AdjustPanel(model, Modifier.align(Alignment.TopCenter).statusBarsPadding().padding(top = 56.dp))
    // The sheet title falls back to "Your workspace" for Project and any sheet without its own
    // title.
    if (sheet.value != Sheet.None) {
        val title = when (sheet.value) {
            Sheet.Tools -> "Tool picker"
            Sheet.Options -> "Tool settings"
            Sheet.Brushes -> "Brush library"
            Sheet.Layers -> "Layers"
            Sheet.Colors -> "Colors"
            else -> "Your workspace"
        }
        EditorInspector(
            title = title,
            onClose = { sheet.value = Sheet.None },
            modifier = if (wideTablet) {
                // Top padding of 58dp clears the 56dp top bar, and bottom padding of 132dp clears
                // the tool strip, matching the bottom fit inset outside animation mode.
                Modifier.align(Alignment.TopEnd).statusBarsPadding().navigationBarsPadding().padding(top = 58.dp, end = 8.dp, bottom = 132.dp).width(inspectorWidth)
            } else {
                // A bottom padding of 70dp leaves the tool strip row uncovered so the tab buttons
                // can still switch sheets.
                Modifier.align(Alignment.BottomCenter).navigationBarsPadding().padding(start = 8.dp, end = 8.dp, bottom = 70.dp).fillMaxWidth().height(inspectorHeight)
            },
            scrim = sheet.value != Sheet.Brushes,
        ) {
            compactLayoutContent(model, sheet, tokens, onAction)
        }
    }
}
