package app.altatra.canvas

import android.app.Application
import android.graphics.Bitmap
import android.os.Looper
import androidx.ink.brush.InputToolType
import androidx.ink.strokes.MutableStrokeInputBatch
import androidx.ink.strokes.Stroke
import androidx.ink.strokes.StrokeInput
import androidx.test.core.app.ApplicationProvider
import app.altatra.brushes.BrushCatalog
import app.altatra.doc.Mark
import app.altatra.doc.TextFont
import app.altatra.engine.ShapeKind
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import kotlin.math.cos
import kotlin.math.sin

/** The canvas's effect and live brushes, pixel tools, eyedropper, shapes, text and stickers,
 *  driven through the view model as the canvas gestures drive them. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CanvasBrushToolsTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    private fun canvas() = canvasOf(app)


    /** The document as the canvas draws it, without paper. */
    private fun CanvasViewModel.render(): Bitmap =
        renderer.renderBitmap(meta.width, meta.height, layers.toList(), frameMarks(), 1f, null)

    /** One finished ink stroke through world points, as the ink layer hands it over. */
    private fun CanvasViewModel.draw(points: List<Pair<Float, Float>>) {
        val batch = MutableStrokeInputBatch()
        // Inputs are 20 ms apart at full pressure.
        points.forEachIndexed { i, (x, y) -> batch.add(InputToolType.STYLUS, x, y, 20L * i, pressure = 1f) }
        // The stroke is only drawn after the ink layer is let to start the gesture.
        assertTrue(inkGestureStarted())
        inkGestureEnded()
        onStrokesFinished(listOf(Stroke(currentBrush()!!, batch)))
    }

    private fun pumpUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 60_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            // idleFor moves the fake clock 50 ms so delayed work runs; the real sleep lets
            // background work progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(2)
        }
    }

    /** An effect-brush drag along the row [y], down, moves and lift, as the gestures make it. */
    private fun CanvasViewModel.effectStroke(y: Float) {
        val down = screen(20f, y)
        assertTrue(beginEffectStroke(down.x, down.y, InputToolType.TOUCH, 1f))
        // Eight moves 20 px apart take the drag from x 20 to x 180.
        for (i in 1..8) screen(20f + 20f * i, y).let { appendEffectStroke(it.x, it.y, 30L * i, 1f) }
        finishEffectStroke()
        // Effect strokes render in the background and are only in the history once pending work
        // drains.
        pumpUntil { pendingEffects.isEmpty() }
    }

    /** Whether any pixel of row [y] between x 30 and 170 has paint. */
    private fun Bitmap.paintedOnRow(y: Int) = (30..170).any { x -> getPixel(x, y) ushr 24 != 0 }

    @Test fun effectAndLiveBrushStrokesCommitAndPaint() {
        val vm = canvas()
        // An effect brush, a premium live brush and a live sticker pack, one row each.
        val ids = listOf("fx_charcoal_v1", "fx_live_snake_v2", "fx_pack_googly_v2")
        ids.forEachIndexed { i, id ->
            vm.selectBrush(BrushCatalog.get(id))
            vm.effectStroke(40f + 60f * i)
        }
        assertEquals(ids, vm.history.current.map { (it as Mark.Ink).brushId })
        val image = vm.render()
        ids.indices.forEach { i -> assertTrue(ids[i], image.paintedOnRow(40 + 60 * i)) }
        // Strokes lie on rows 40, 100 and 160, so paint on row 10 would mean a stroke spilled.
        assertTrue(!image.paintedOnRow(10))
    }

    @Test fun smudgeBlurSoftEraserAndEyedropperWorkOnPixels() {
        val vm = canvas()
        // Keeps the straight stroke from being snapped on lift.
        vm.recognizeOnLift = false
        vm.selectColor(0xFFFF0000.toInt())
        vm.size = 80f
        // The red stroke runs past both page edges, so at width 80 it covers x 60 to 140 on every
        // tested row.
        vm.draw(listOf(100f to -10f, 100f to 210f))
        vm.selectColor(0xFF0000FF.toInt())
        vm.tool = Tool.Eyedropper
        vm.screen(100f, 100f).let { vm.pickAt(it.x, it.y) }
        assertEquals(0xFFFF0000.toInt(), vm.color)
        val before = vm.render()
        vm.softEraser = true
        // Rows: smudge, blur, the soft eraser, and the pen's eraser end while Smudge is the tool.
        val rows = listOf(Tool.Smudge to 30f, Tool.Blur to 80f, Tool.Eraser to 130f, Tool.Smudge to 180f)
        rows.forEachIndexed { i, (tool, y) ->
            vm.tool = tool
            vm.pixelBegin(vm.screen(60f, y), eraserEnd = i == 3)
            vm.pixelMove(vm.screen(140f, y))
            vm.pixelEnd()
        }
        // The pixel tools leave one Fill mark in place of the ink stroke.
        assertTrue(vm.history.current.single() is Mark.Fill)
        val after = vm.render()
        listOf(30, 80).forEach { y -> assertTrue((60..140).any { x -> after.getPixel(x, y) != before.getPixel(x, y) }) }
        // Both erasers must leave alpha below 32 at the stroke's centre.
        listOf(130, 180).forEach { y -> assertTrue(after.getPixel(100, y) ushr 24 < 32) }
    }

    @Test fun snappedShapeTextWithFontAndStickerLandOnTheLayer() {
        val vm = canvas()
        // A hand-drawn circle snaps on lift to the fitted outline, its original kept aside.
        val circle = (0..64).map { i -> val a = i * Math.PI / 32; (100f + 60f * cos(a).toFloat()) to (100f + 60f * sin(a).toFloat()) }
        vm.draw(circle)
        val snapped = vm.history.current.single() as Mark.Ink
        assertEquals(-1, snapped.stabilizer)
        assertTrue(snapped.stroke.inputs.size > circle.size)
        assertTrue(vm.canKeepOriginalStroke)
        vm.tool = Tool.Shape
        vm.shapeKind = ShapeKind.Line
        // The drag ends 2 px lower, yet the line's end must land at y 20.
        vm.shapeDrag(vm.screen(20f, 20f), vm.screen(180f, 22f))
        vm.commitShape()
        vm.tool = Tool.Text
        vm.textFont = TextFont.Script
        vm.screen(100f, 160f).let { vm.requestText(it.x, it.y) }
        vm.addText("Hi")
        vm.addSticker("\uD83D\uDE00")
        // Four marks in order: the snapped circle, the line, the text and the sticker.
        val (_, line, text, sticker) = vm.history.current
        // The line tool snaps a near-level drag to level.
        val end = StrokeInput()
        (line as Mark.Ink).stroke.inputs.run { populate(size - 1, end) }
        assertEquals(20f, end.y, 0.01f)
        text as Mark.Text; sticker as Mark.Text
        assertEquals(listOf(TextFont.Script, "Hi"), listOf(text.font, text.text))
        assertEquals("\uD83D\uDE00", sticker.text)
        assertEquals(setOf(vm.activeLayerId), vm.history.current.map { it.layerId }.toSet())
        // The sticker, added last, is left as the only selected mark.
        assertEquals(setOf<Mark>(sticker), vm.selection)
        assertTrue(vm.render().let { image -> (85..115).any { x -> image.getPixel(x, 160) ushr 24 != 0 } })
    }
}
