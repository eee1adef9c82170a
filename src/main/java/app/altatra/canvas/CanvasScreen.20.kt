package app.altatra.canvas

import android.graphics.Canvas
import android.graphics.ColorMatrixColorFilter
import android.graphics.DashPathEffect
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.altatra.designsystem.GlassPanel
import app.altatra.designsystem.OvoButton
import app.altatra.designsystem.OvoButtonVariant
import app.altatra.designsystem.Ovotion
import app.altatra.engine.Geometry
import app.altatra.engine.Pt
import kotlin.math.min

// Draws the reel guide, the shape-drag preview, the lasso and the selection box over the canvas.
private fun drawToolOverlays(canvas: Canvas, vm: CanvasViewModel, worldToScreen: Matrix) {
    // Projects doc-space points to screen and joins them into a path.
    fun pathOf(pts: List<Pt>, closed: Boolean) = android.graphics.Path().apply {
        pts.forEachIndexed { i, p -> val s = floatArrayOf(p.x, p.y); worldToScreen.mapPoints(s); if (i == 0) moveTo(s[0], s[1]) else lineTo(s[0], s[1]) }
        if (closed) close()
    }
    val paint = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
        style = android.graphics.Paint.Style.STROKE
        strokeWidth = 3.5f
        color = 0xFF8B5CFF.toInt()
        pathEffect = DashPathEffect(floatArrayOf(16f, 10f), 0f)
    }
    // Reel guide: dimmed flanks outside a dashed 9:16 safe-area rect, drawn in doc coords.
    if (vm.reelGuide) {
        val w = vm.meta.width.toFloat(); val h = vm.meta.height.toFloat()
        // Fits the largest 9:16 rect inside the document, centred. Example: 2000x2000 gives
        // safeW=1125, safeH=2000, so the rect spans x 437.5..1562.5.
        val safeW = min(w, h * 9f / 16f); val safeH = min(h, w * 16f / 9f)
        val safe = RectF((w - safeW) / 2f, (h - safeH) / 2f, (w + safeW) / 2f, (h + safeH) / 2f)
        canvas.save(); canvas.concat(worldToScreen)
        val dim = android.graphics.Paint().apply { color = 0x44000000 }
        // The left and right strips span the full height and the top and bottom strips span the
        // full width. Corners are drawn twice, so they come out darker than the edges.
        canvas.drawRect(0f, 0f, safe.left, h, dim); canvas.drawRect(safe.right, 0f, w, h, dim)
        canvas.drawRect(0f, 0f, w, safe.top, dim); canvas.drawRect(0f, safe.bottom, w, h, dim)
        val border = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
            // Border width and dashes scale with document width, so a 2000-wide document gets 6,
            // 30 and 18 units. They are in doc units because the canvas is concatenated with
            // worldToScreen here.
            style = android.graphics.Paint.Style.STROKE; strokeWidth = w * 6f / 2000f; color = 0xFF3EDCF2.toInt()
            pathEffect = DashPathEffect(floatArrayOf(w * 30f / 2000f, w * 18f / 2000f), 0f)
        }
        canvas.drawRect(safe, border)
        canvas.restore()
    }
    // Shape-drag preview, clipped to the document.
    vm.shapeDraft?.let { (a, b) ->
        canvas.save(); val clip = android.graphics.Path().apply { addRect(0f,0f,vm.meta.width.toFloat(),vm.meta.height.toFloat(), android.graphics.Path.Direction.CW); transform(worldToScreen) }; canvas.clipPath(clip)
        canvas.drawPath(pathOf(Geometry.shape(vm.shapeKind, a, b), false), paint); canvas.restore()
    }
    // Lasso path.
    if (vm.lassoPath.size > 1) {
        val fill = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply { color = 0x228B5CFF }
        val lasso = pathOf(vm.lassoPath, true)
        canvas.drawPath(lasso, fill); canvas.drawPath(lasso, paint)
    }
    // Selection box + 4 handle dots.
    vm.selectionBounds()?.let { rect ->
        worldToScreen.mapRect(rect)
        canvas.drawRoundRect(rect, 12f, 12f, android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply { color = 0x148B5CFF })
        // The shared dashed paint is recoloured here, so anything drawn with it after this point
        // uses pink. It is recreated on each call.
        paint.color = 0xFFFF4FB8.toInt()
        canvas.drawRoundRect(rect, 12f, 12f, paint)
        val handle = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFFFFFFF.toInt(); setShadowLayer(6f, 0f, 2f, 0x66000000) }
        listOf(rect.left to rect.top, rect.right to rect.top, rect.left to rect.bottom, rect.right to rect.bottom)
            .forEach { (hx, hy) -> canvas.drawCircle(hx, hy, 9f, handle) }
    }
}

// Lesson guides: normalized 0..1 points scaled to the document, then projected to screen.
private fun drawLessonGuides(canvas: Canvas, vm: CanvasViewModel, worldToScreen: Matrix) {
    val lesson = vm.lesson ?: return
    if (!vm.showGuides || vm.lessonDone) return
    val w = vm.meta.width.toFloat(); val h = vm.meta.height.toFloat()
    // Stroke widths follow the current zoom, with a minimum in pixels.
    val scale = worldToScreen.let { m -> FloatArray(9).also { m.getValues(it) }[android.graphics.Matrix.MSCALE_X] }
    val ghost = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
        style = android.graphics.Paint.Style.STROKE
        // At scale 0.25 the ghost width is max(2, 1.5) = 2px. At scale 1 it is 6px.
        strokeWidth = kotlin.math.max(2f, 6f * scale); color = 0x228B5CFF
        strokeCap = android.graphics.Paint.Cap.ROUND; strokeJoin = android.graphics.Paint.Join.ROUND
    }
    // Paint(ghost) copies the style, cap and join. Only width and colour differ.
    val target = Paint(ghost).apply {
        strokeWidth = kotlin.math.max(10f, 26f * scale); color = 0x33FF4FB8
    }
    val glow = Paint(ghost).apply { strokeWidth = kotlin.math.max(3f, 7f * scale); color = 0xCCFF4FB8.toInt() }
    glow.pathEffect = DashPathEffect(floatArrayOf(kotlin.math.max(10f, 22f * scale), kotlin.math.max(8f, 14f * scale)), 0f)

    fun path(points: List<Pt>) = android.graphics.Path().apply {
        // Guide points are fractions, so (0.5, 0.5) on a 1000x800 document maps to doc point (500,
        // 400) before projection.
        points.forEachIndexed { i, p -> val s = floatArrayOf(p.x * w, p.y * h); worldToScreen.mapPoints(s); if (i == 0) moveTo(s[0], s[1]) else lineTo(s[0], s[1]) }
    }
    // Faint guides for the other steps (not in animation mode), then the current step highlighted.
    lesson.steps.forEachIndexed { idx, st ->
        if (idx == vm.lessonStep || vm.animationMode) return@forEachIndexed
        st.guides.forEach { canvas.drawPath(path(it.points), ghost) }
    }
    // vm.lessonStep must be a valid index into lesson.steps, or this throws.
    lesson.steps[vm.lessonStep].guides.forEach { s -> val p = path(s.points); canvas.drawPath(p, target); canvas.drawPath(p, glow) }
}

// Onion-skin ghost paint: alpha set from `alpha`, colours pulled 65% toward `tint`.
private fun onionPaint(tint: Color, alpha: Float): Paint {
    val ghost = Paint().apply {
        // An alpha of 0.4 gives 102 and 1.5 gives 255. Values are truncated, not rounded.
        this.alpha = (255 * alpha.coerceIn(0f, 1f)).toInt()
        val s = 0.65f
        colorFilter = ColorMatrixColorFilter(
            floatArrayOf(
                1 - s, 0f, 0f, 0f, 255 * s * tint.red,
                0f, 1 - s, 0f, 0f, 255 * s * tint.green,
                0f, 0f, 1 - s, 0f, 255 * s * tint.blue,
                0f, 0f, 0f, 1f, 0f,
            ),
        )
    }
    return ghost
}

@Composable
private fun SaveErrorBanner(message: String, onRetry: () -> Unit, onLeave: () -> Unit, modifier: Modifier) {
    var copied by remember { mutableStateOf(false) }
    // An assertive live region makes accessibility services announce the error as soon as it
    // appears.
    GlassPanel(modifier.widthIn(max = 640.dp).semantics { liveRegion = LiveRegionMode.Assertive }, RoundedCornerShape(20.dp), PaddingValues(12.dp), border = true) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            // Tapping only flips the icon to the check state and never resets it. No clipboard
            // write happens in this code.
            Row(Modifier.weight(1f, fill = false).clickable { copied = true }, horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) inside a parent with fill=false lets the message shrink to make room
                // for the buttons without forcing the row to full width.
                Text(message, color = Ovotion.ColorTextMain, style = MaterialTheme.typography.bodySmall, maxLines = 2, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                Icon(if (copied) Ovotion.IconCheck else Ovotion.IconCopy, contentDescription = if (copied) "Copied" else "Copy", tint = if (copied) Ovotion.ColorSuccess else Ovotion.ColorTextMuted, modifier = Modifier.size(16.dp))
            }
            OvoButton(onClick = onRetry) { Text("Retry", fontWeight = FontWeight.Bold) }
            OvoButton(onClick = onLeave, variant = OvoButtonVariant.Muted) { Text("Leave", fontWeight = FontWeight.Bold) }
        }
    }
}
