/*
 * Standalone checks of engine pieces: FloodFill's mask, ShapeFit's recognition, History's undo and
 * redo, GifWriter's output, and SafeFile's behaviour when a write throws. Inputs are built in
 * memory or in a temporary folder, and results are read back with BitmapFactory or the engine's
 * own calls.
 */
package app.altatra.engine

import android.graphics.BitmapFactory
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.nio.file.Files
import kotlin.math.cos
import kotlin.math.sin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class EngineTest {
    @Test
    fun floodFillStaysInsideItsBoundary() {
        // A 10 x 10 white image split by a black wall at x = 5.
        val w = 10
        // -1 is opaque white (0xFFFFFFFF as an Int); index i sits at x = i % w, so every pixel in
        // column 5 is black.
        val pixels = IntArray(w * w) { if (it % w == 5) 0xFF000000.toInt() else -1 }
        val mask = FloodFill.mask(pixels, w, w, 1, 1, tolerance = 10, grow = 0)
        // From the seed (1, 1) the mask must hold exactly the pixels with x < 5, so neither the
        // wall nor the right half is filled.
        for (i in pixels.indices) assertEquals("pixel $i", i % w < 5, mask[i])
    }

    @Test
    fun shapeFitRecognisesARoughCircleAndRectangle() {
        val circle = (0..72).map { i ->
            val a = i * Math.PI / 36
            // 73 points at 5-degree steps close the full circle, with the radius alternating
            // between 102 and 98 to make it rough.
            val r = 100 + if (i % 2 == 0) 2 else -2
            Pt((200 + r * cos(a)).toFloat(), (200 + r * sin(a)).toFloat())
        }
        assertEquals(ShapeKind.Ellipse, ShapeFit.fit(circle)?.kind)
        val corners = listOf(Pt(0f, 0f), Pt(300f, 1f), Pt(301f, 150f), Pt(1f, 151f), Pt(0f, 0f))
        // Thirty points along each of the four slightly skewed edges, plus the closing corner,
        // give 121 points in all.
        val rect = corners.zipWithNext().flatMap { (a, b) -> (0 until 30).map { t -> Pt(a.x + (b.x - a.x) * t / 30, a.y + (b.y - a.y) * t / 30) } } + corners.last()
        val fit = ShapeFit.fit(rect)
        assertEquals(ShapeKind.Rect, fit?.kind)
        assertEquals("Rectangle", fit?.recognized)
    }

    @Test
    fun historyUndoesAndRedoesAnAddAndAReplace() {
        val h = History<String>()
        h.add(listOf("a", "b"))
        // replace swaps an element for its mapped value and, like add, counts as one undo step.
        h.replace(mapOf("b" to "c"))
        assertEquals(listOf("a", "c"), h.current)
        assertTrue(h.undo())
        assertEquals(listOf("a", "b"), h.current)
        assertTrue(h.undo())
        assertEquals(emptyList<String>(), h.current)
        assertFalse(h.undo())
        assertTrue(h.redo()); assertTrue(h.redo())
        assertEquals(listOf("a", "c"), h.current)
        h.undo(); h.add(listOf("d"))
        assertFalse("a new edit clears redo", h.canRedo)
    }

    @Test
    fun gifWriterWritesAGifThatDecodesToItsSize() {
        val bytes = ByteArrayOutputStream()
        // The bytes are decoded only after use has closed the writer.
        GifWriter(bytes, 24, 16, 10).use { gif ->
            gif.addFrame(IntArray(24 * 16) { 0xFFFF0000.toInt() })
            gif.addFrame(IntArray(24 * 16) { 0xFF0000FF.toInt() })
        }
        val data = bytes.toByteArray()
        val bitmap = BitmapFactory.decodeByteArray(data, 0, data.size)
        assertNotNull(bitmap)
        assertEquals(24, bitmap.width)
        assertEquals(16, bitmap.height)
    }

    @Test
    fun safeFileKeepsTheOldFileWholeWhenAWriteThrows() {
        val target = File(Files.createTempDirectory("safe").toFile(), "doc.bin")
        SafeFile.write(target) { it.write("old".toByteArray()) }
        try {
            SafeFile.write(target) { it.write("new".toByteArray()); throw IOException("disk full") }
            fail("the write should throw")
        } catch (expected: IOException) {
        }
        assertEquals("old", SafeFile.open(target).use { it.readBytes().decodeToString() })
        // After the failed write, no temporary file is left beside the target.
        assertTrue(SafeFile.temps(target).isEmpty())
    }
}
