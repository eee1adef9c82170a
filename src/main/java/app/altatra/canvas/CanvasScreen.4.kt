package app.altatra.canvas

import android.graphics.DashPathEffect
import android.graphics.Matrix
import android.graphics.Paint
import android.view.View
import android.view.ViewTreeObserver
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import app.altatra.designsystem.InkTokens
import app.altatra.doc.Mark
import app.altatra.engine.SymmetryMode
import app.altatra.engine.Viewport

/** Cancel single-stroke drags when the window loses focus; the listener is removed on dispose. */
private fun surfaceFocusEffect(
    surface: View, viewModel: CanvasViewModel, scope: DisposableEffectScope,
): DisposableEffectResult = surface.run {
    val listener = ViewTreeObserver.OnWindowFocusChangeListener { hasFocus -> if (!hasFocus) viewModel.cancelSingleDrags() }
    viewTreeObserver.addOnWindowFocusChangeListener(listener)
    scope.onDispose {
        viewTreeObserver.removeOnWindowFocusChangeListener(listener)
        // Cancelling again on dispose ends any drag still open when the surface leaves the
        // composition.
        viewModel.cancelSingleDrags()
    }
}

/** One onion-skin ghost layer: the marks of the neighbouring frame, its opacity divided by the distance. */
private fun onionGhost(
    viewModel: CanvasViewModel, at: Int, distance: Int, past: Boolean,
): Pair<List<Mark>, Paint>? {
    // Returns null past either end of the frame list, so callers get no ghost rather than a
    // wrapped frame.
    val frame = viewModel.frames.getOrNull(if (past) at - distance else at + distance) ?: return null
    // Filtering by frame keeps marks shared across frames out of the ghost. Dividing opacity by
    // distance fades farther frames, e.g. two frames away draws at half the onion opacity.
    return viewModel.frameMarks(frame).filter { it.frame == frame } to
        onionPaint(if (past) onionPast else onionFuture, viewModel.onionOpacity / distance)
}

private fun onSurfaceSizeChanged(viewModel: CanvasViewModel, surfaceSize: MutableState<IntSize>, size: IntSize) {
    // The view model is told the new size so the viewport can follow the surface.
    surfaceSize.value = size; viewModel.onViewSize(size.width, size.height)
}

private fun DrawScope.drawCanvasContent(
    vp: Viewport, viewModel: CanvasViewModel, tokens: InkTokens, m: android.graphics.Matrix,
    checker: Paint, ghostPaints: List<Pair<List<Mark>, Paint>>, committed: List<Mark>,
    strokeMarks: List<Mark>, playheadTime: State<Float>, playhead: Long,
) {
        // Ambient background wash: a soft radial glow in the accent colour, centred on the document.
        val centre = vp.toScreen(viewModel.meta.width / 2f, viewModel.meta.height / 2f)
        drawCircle(
            brush = Brush.radialGradient(
                listOf(tokens.accent.copy(alpha = if (tokens.isDark()) 0.12f else 0.08f), Color.Transparent),
                center = Offset(centre.first, centre.second), radius = size.minDimension * 0.75f,
            ),
            radius = size.minDimension * 0.75f,
            center = Offset(centre.first, centre.second),
        )
        // Faint dot grid behind the document.
        val spacing = 26.dp.toPx()
        val dotColor = tokens.text.copy(alpha = 0.035f)
        var gy = spacing / 2f
        while (gy < size.height) {
            var gx = spacing / 2f
            while (gx < size.width) {
                drawCircle(dotColor, radius = 1.3.dp.toPx(), center = Offset(gx, gy))
                gx += spacing
            }
            gy += spacing
        }
        val native = drawContext.canvas.nativeCanvas
        // The matrix is applied only between save and restore, so the backdrop and later overlays
        // keep screen coordinates.
        native.save()
        native.concat(m)
        native.drawRect(0f, 0f, viewModel.meta.width.toFloat(), viewModel.meta.height.toFloat(), checker)
        native.restore()
        // When ghost layers exist the base pass draws committed marks only, so the ghosts land
        // between the document and the live stroke; the live stroke is drawn last on top.
        if (ghostPaints.isEmpty()) {
            viewModel.renderer.draw(
                native, viewModel.meta.width, viewModel.meta.height, committed, strokeMarks,
                m, viewModel.meta.paper, selection = viewModel.selection,
                selectionMatrix = viewModel.selectionMatrix,
                // Reading the ticks makes the canvas redraw when pixels or effects change.
                pixelOverride = viewModel.pixelOverride.also { viewModel.pixelTick },
                playhead = playheadTime.value,
                effects = (viewModel.pendingEffects.filter {
                    // A frame of -1 marks effects drawn on every frame, alongside those on the
                    // current playhead frame.
                    it.frame == playhead || it.frame == -1L
                } + listOfNotNull(viewModel.effectDraft)).also { viewModel.effectTick },
            )
        } else {
            viewModel.renderer.draw(
                native, viewModel.meta.width, viewModel.meta.height, committed, emptyList(), m, viewModel.meta.paper,
            )
            ghostPaints.forEach { (marks, paint) ->
                native.saveLayer(null, paint)
                // A null paper here keeps the background from being repainted inside each
                // translucent layer.
                viewModel.renderer.draw(native, viewModel.meta.width, viewModel.meta.height, committed, marks, m, null)
                native.restore()
            }
            viewModel.renderer.draw(
                native, viewModel.meta.width, viewModel.meta.height, committed, strokeMarks, m, null,
                selection = viewModel.selection, selectionMatrix = viewModel.selectionMatrix,
                pixelOverride = viewModel.pixelOverride.also { viewModel.pixelTick },
                playhead = playheadTime.value,
                effects = (viewModel.pendingEffects.filter {
                    it.frame == playhead || it.frame == -1L
                } + listOfNotNull(viewModel.effectDraft)).also { viewModel.effectTick },
            )
        }
        viewModel.tweenPreview?.also {
            val ghosts = viewModel.tweenGhosts()
            ghosts.forEachIndexed { index, marks ->
                val alpha = 0.28f + (index + 1) * 0.22f / ghosts.size
                native.saveLayer(null, onionPaint(Color(0xFF8B5CFF), alpha))
                viewModel.renderer.draw(native, viewModel.meta.width, viewModel.meta.height, committed, marks, m, null)
                native.restore()
            }
            // Dashed motion path with larger dots at its ends.
            val path = viewModel.tweenPath()
            if (path.size >= 2) {
                val points = path.flatMap { listOf(it.first, it.second) }.toFloatArray()
                // Points are mapped to screen space here because the native canvas is not
                // concatenated with the matrix for these draws.
                m.mapPoints(points)
                val line = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    style = Paint.Style.STROKE
                    strokeWidth = 5f
                    color = 0xFF3EDCF2.toInt()
                    pathEffect = DashPathEffect(floatArrayOf(14f, 10f), 0f)
                }
                val dot = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF3EDCF2.toInt() }
                // A path of n points has n-1 segments, each joining a point to the next.
                repeat(points.size / 2 - 1) {
                    val index = it * 2
                    native.drawLine(points[index], points[index + 1], points[index + 2], points[index + 3], line)
                }
                repeat(points.size / 2) {
                    val index = it * 2
                    // Only the first and last points get the larger radius.
                    native.drawCircle(points[index], points[index + 1], if (it == 0 || it == points.size / 2 - 1) 11f else 7f, dot)
                }
            }
        }
        // Symmetry guides are skipped entirely when symmetry is off.
        if (viewModel.symmetry != SymmetryMode.Off) drawSymmetryGuides(native, viewModel, m)
        drawToolOverlays(native, viewModel, m)
        drawLessonGuides(native, viewModel, m)
}
