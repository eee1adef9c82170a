package app.altatra.canvas

import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.BlurOn
import androidx.compose.material.icons.rounded.Category
import androidx.compose.material.icons.rounded.Colorize
import androidx.compose.material.icons.rounded.CropPortrait
import androidx.compose.material.icons.rounded.EmojiEmotions
import androidx.compose.material.icons.rounded.Fingerprint
import androidx.compose.material.icons.rounded.Flare
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material.icons.rounded.TextFields
import androidx.compose.material.icons.rounded.Tune
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.altatra.designsystem.ArtButton
import app.altatra.designsystem.Ink
import app.altatra.designsystem.UiText
import app.altatra.engine.SymmetryMode
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin

@Composable
private fun MoreTools(
    model: CanvasViewModel,
    dark: Boolean,
    onToggleTheme: () -> Unit,
    close: () -> Unit,
) {
    UiText("More tools", color = Ink.tokens.text, fontSize = 18.sp, weight = FontWeight.Bold)
    Spacer(Modifier.height(12.dp))
    FlowRow(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        RailTool(Icons.Rounded.Colorize, "Picker", model.tool == Tool.Eyedropper) { model.tool = Tool.Eyedropper; close() }
        RailTool(Icons.Rounded.Category, "Shapes", model.tool == Tool.Shape) { model.tool = Tool.Shape; close() }
        RailTool(Icons.Rounded.EmojiEmotions, "Stickers", false) { model.setShowStickers(true); close() }
        RailTool(Icons.Rounded.Fingerprint, "Smudge", model.tool == Tool.Smudge) { model.tool = Tool.Smudge; close() }

        RailTool(Icons.Rounded.Tune, "Adjust", model.adjust != null) {
            model.startAdjust(AdjustKind.HueSat)
            close()
        }
        RailTool(Icons.Rounded.BlurOn, "Blur", model.tool == Tool.Blur) { model.tool = Tool.Blur; close() }
        RailTool(Icons.Rounded.TextFields, "Text", model.tool == Tool.Text) { model.tool = Tool.Text; close() }
        // Unlike the other tools, this one leaves the sheet open, so repeated taps step through
        // the symmetry modes.
        RailTool(Icons.Rounded.Flare, model.symmetry.label, model.symmetry != SymmetryMode.Off) { model.cycleSymmetry() }
        RailTool(Icons.Rounded.CropPortrait, "9:16 guide", model.reelGuide) { model.reelGuide = !model.reelGuide; close() }
        // close() runs before the settings panel opens, so the two sheets are not shown at the
        // same time.
        RailTool(Icons.Rounded.Settings, "Appearance & language", false) { close(); model.setWorkspaceSettingsOpen(true) }
    }
}

@Composable
private fun DockTool(icon: ImageVector, selected: Boolean, label: String, onClick: () -> Unit) {
    ArtButton(icon, label, onClick = onClick, selected = selected)
}

/** Guías de simetría: ejes discontinuos en coords de canvas, recortados al lienzo. */
private fun drawSymmetryGuides(canvas: Canvas, vm: CanvasViewModel, worldToScreen: Matrix) {
    val w = vm.meta.width.toFloat()
    val h = vm.meta.height.toFloat()
    val cx = w / 2f
    val cy = h / 2f
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xAA8B5CFF.toInt()
        strokeWidth = 3f
        style = Paint.Style.STROKE
        pathEffect = DashPathEffect(floatArrayOf(18f, 12f), 0f)
    }
    val axesLen = max(w, h)
    // For Off, n is 0 and repeat draws nothing, so no guide lines are added. Mirror and Quad use
    // their own branches, so their n values are not used for spokes.
    val n = when (vm.symmetry) {
        SymmetryMode.Off -> 0
        SymmetryMode.Mirror -> 1
        SymmetryMode.Quad -> 2
        SymmetryMode.Radial6 -> 6
        SymmetryMode.Radial8 -> 8
    }
    // Each entry is x1, y1, x2, y2 in canvas coordinates.
    val lines = mutableListOf<FloatArray>()
    when (vm.symmetry) {
        // Mirror uses one vertical axis through the centre, and Quad adds the horizontal axis as a
        // second line.
        SymmetryMode.Mirror -> lines.add(floatArrayOf(cx, 0f, cx, h))
        SymmetryMode.Quad -> {
            lines.add(floatArrayOf(cx, 0f, cx, h))
            lines.add(floatArrayOf(0f, cy, w, cy))
        }
        else -> repeat(n) { i ->
            val ang = i * (2 * Math.PI) / n - Math.PI / 2
            // Radial spokes run from the centre out by max(w, h), which always passes the canvas
            // edge; the clip then trims each spoke to the rectangle. For a 1080×1920 canvas a
            // spoke is 1920 long.
            lines.add(floatArrayOf(cx, cy, (axesLen * cos(ang)).toFloat() + cx, (axesLen * sin(ang)).toFloat() + cy))
        }
    }
    // save and restore bracket the clip, so it does not carry over to later drawing on the same
    // Canvas.
    canvas.save()
    val fence = Path().apply {
        addRect(0f, 0f, w, h, Path.Direction.CW)
        transform(worldToScreen)
    }
    // The clip is built in screen space from the canvas rectangle mapped through worldToScreen, so
    // guides stop at the canvas border even when the view is zoomed, panned or rotated.
    canvas.clipPath(fence)
    for (line in lines) {
        // mapPoints writes in place, so a copy keeps the canvas-space entry unchanged.
        val pts = line.copyOf()
        worldToScreen.mapPoints(pts)
        canvas.drawLine(pts[0], pts[1], pts[2], pts[3], paint)
    }
    canvas.restore()
}
