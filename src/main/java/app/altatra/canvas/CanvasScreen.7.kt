package app.altatra.canvas

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.altatra.designsystem.ArtValueChoice
import app.altatra.designsystem.Ink
import app.altatra.designsystem.StudioButton
import app.altatra.designsystem.contextIcon
import app.altatra.designsystem.tr
import app.altatra.doc.PaintMode
import app.altatra.doc.TextFont
import app.altatra.engine.ShapeKind
import kotlin.math.abs

// Easing choice tile; a label starting with a digit is also shown as the tile's value.
@Composable
private fun TweenChip(label: String, on: Boolean, onClick: () -> Unit) {
    // A hold label such as "3 frames" starts with a digit, so it gets the movie icon and its text
    // is repeated as the value.
    val isHold = label.firstOrNull()?.isDigit() == true
    val icon = when {
        isHold -> "Movie"
        label.contains("Squash") -> "FlipVertical"
        else -> "Ease" + when (label) {
            "Linear" -> "Linear"; "Slow down" -> "Out"; "Speed up" -> "In"
            "Smooth" -> "Smooth"; "Overshoot" -> "Back"; else -> "Bounce"
        }
    }
    ArtValueChoice(icon, label, if (isHold) label else null, on, onClick)
}

/**
 * Tile row for the active tool's variants; tapping a tile applies that variant to the model.
 */
@Composable
private fun ToolOptions(model: CanvasViewModel, modifier: Modifier) {
    val ink = Ink.tokens
    // (label, selected) per tile, read from the model so the selected tile follows it.
    val options: List<Pair<String, Boolean>>
    val pick: (Int) -> Unit
    when (model.tool) {
        Tool.Brush -> {
            // A live brush only shows a static note in Pixel mode.
            if (model.paintMode == PaintMode.Pixel && model.brushSpec.live) {
                // The note tile does nothing when tapped; it only tells the user the live brush
                // paints statically here.
                options = listOf("Static in Pixel mode" to true); pick = { }
            } else return
        }
        Tool.Eraser -> {
            if (model.paintMode == PaintMode.Pixel) {
                options = listOf("Soft (pixels)" to true)
            } else {
                options = listOf(
                    "Whole stroke" to !model.softEraser,
                    "Soft (pixels)" to model.softEraser,
                )
            }
            // In Pixel mode the single tile is always soft, so any pick forces softEraser on;
            // otherwise index 1 is the soft tile.
            pick = { model.softEraser = model.paintMode == PaintMode.Pixel || it == 1 }
        }
        Tool.Shape -> {
            options = ShapeKind.entries.map { it.label to (it == model.shapeKind) }
            pick = { model.shapeKind = ShapeKind.entries[it] }
        }
        Tool.Fill -> {
            options = listOf("Off", "Small", "Big").mapIndexed { i, l -> l to (model.fillGaps == i) }
            pick = { model.fillGaps = it }
        }
        Tool.Lasso -> {
            options = listOf(
                "Freehand" to !model.rectSelect, "Rectangle" to model.rectSelect,
            )
            pick = { model.rectSelect = it == 1 }
        }
        Tool.Text -> {
            options = TextFont.entries.map { it.label to (it == model.textFont) }
            pick = { model.textFont = TextFont.entries[it] }
        }
        Tool.Smudge, Tool.Blur -> {
            val strengths = listOf("Gentle" to 0.25f, "Medium" to 0.6f, "Strong" to 1.0f)
            // Strength is a float, so a tile counts as selected within 0.05 of its preset; a value
            // such as 0.4 leaves no tile selected.
            options = strengths.map { (l, v) -> l to (abs(model.pixelStrength - v) < 0.05f) }
            pick = { model.pixelStrength = strengths[it].second }
        }
        else -> return
    }
    FlowRow(
        modifier = modifier.widthIn(max = 360.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        options.forEachIndexed { i, (label, on) ->
            val icon = when (model.tool) {
                Tool.Brush -> "Brush"
                Tool.Eraser -> if (model.paintMode == PaintMode.Pixel || i == 1) "EraseSoft" else "EraseStroke"
                // Icons are matched by index, so tile order must stay the same as
                // ShapeKind.entries order used to build the options.
                Tool.Shape -> when (ShapeKind.entries[i].label) {
                    "Rectangle" -> "ShapeRectangle"; "Star" -> "ShapeStar"
                    "Line" -> "ShapeLine"; "Ellipse" -> "ShapeEllipse"; else -> "ShapeHeart"
                }
                // These icon lists are indexed by tile position and must stay the same length as
                // the option lists built above.
                Tool.Fill -> listOf("GapOff", "GapSmall", "GapBig")[i]
                Tool.Lasso -> if (i == 0) "SelectFreehand" else "SelectRectangle"
                // Assumes TextFont has exactly two entries in this order; a third entry would get
                // the script icon.
                Tool.Text -> if (i == 0) "FontBold" else "FontScript"
                Tool.Smudge, Tool.Blur -> listOf("StrengthGentle", "StrengthMedium", "StrengthStrong")[i]
                else -> "Brush"
            }
            // Fill labels alone ("Off", "Big") are unclear, so the tooltip prefixes them with the
            // gap-closing name.
            val tip = if (model.tool == Tool.Fill) "${tr("Gap closing")}: ${tr(label)}" else label
            StudioButton(contextIcon(icon), tip, { pick(i) }, selected = on)
        }
    }
}
