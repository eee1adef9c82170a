/*
 * Builds a canvas view model the way the canvas screen opens one, then feeds it finished ink
 * strokes through the same gesture calls the ink layer makes. It also maps world points to screen
 * points through the current viewport.
 */
package app.altatra.canvas

import android.app.Application
import androidx.ink.brush.InputToolType
import androidx.ink.strokes.MutableStrokeInputBatch
import androidx.ink.strokes.Stroke
import app.altatra.doc.CanvasPreset
import app.altatra.engine.CanvasSize
import org.junit.Assert.assertTrue

/** A 200 x 200 drawing shown in a 400 x 400 view, opened as the canvas screen opens one. */
internal fun canvasOf(app: Application, id: String? = null) = CanvasViewModel(app).apply {
    open(id, CanvasPreset.Square, "Test", customSize = CanvasSize(200, 200))
    onViewSize(400f, 400f)
}

/** One finished ink stroke through world points, as the ink layer hands it over. */
internal fun CanvasViewModel.draw(vararg points: Pair<Float, Float>) {
    val batch = MutableStrokeInputBatch()
    // Timestamps step 40 ms per point, so three points span 0, 40 and 80 ms, all at full pressure.
    points.forEachIndexed { i, (x, y) -> batch.add(InputToolType.STYLUS, x, y, 40L * i, pressure = 1f) }
    assertTrue(inkGestureStarted())
    inkGestureEnded()
    // currentBrush must be non-null here, so draw needs an opened canvas such as one from
    // canvasOf.
    onStrokesFinished(listOf(Stroke(currentBrush()!!, batch)))
}

/**
 * Wraps the viewport's world-to-screen mapping in a ScreenPoint, which gesture-driven tests can
 * pass on.
 */
internal fun CanvasViewModel.screen(x: Float, y: Float) = viewport.toScreen(x, y).let { (sx, sy) -> ScreenPoint(sx, sy) }
