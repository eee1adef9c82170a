/*
 * Round-trips a full document through DrawingStore and checks rendering with DocRenderer. The save
 * test builds metadata, two layers and one mark of each kind, saves with a thumbnail, and loads by
 * id to compare every field. It then damages doc.bin and expects load to return null. The render
 * test paints two strokes at scale 2 over white and samples pixels.
 */
package app.altatra.doc

import android.graphics.Bitmap
import android.graphics.Typeface
import androidx.ink.strokes.Stroke
import androidx.ink.strokes.StrokeInput
import androidx.ink.strokes.testing.buildStrokeInputBatchFromPoints
import app.altatra.brushes.BrushCatalog
import app.altatra.engine.SafeFile
import java.io.DataInputStream
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DocTest {
    private val red = 0xFFFF0000.toInt()
    private val white = 0xFFFFFFFF.toInt()

    /**
     * Builds a red marker stroke of size 8 on the given layer from flat x, y pairs, e.g. 10f, 20f,
     * 30f, 40f gives two points; the stabilizer goes both into the brush and onto the mark.
     */
    private fun ink(layer: Long, vararg xy: Float, atop: Boolean = false, stabilizer: Int = 0) = Mark.Ink(
        layer, "marker",
        Stroke(BrushCatalog.get("marker").brush(red, 8f, stabilizer = stabilizer), buildStrokeInputBatchFromPoints(xy)),
        atop = atop, stabilizer = stabilizer,
    )

    @Test
    fun drawingStoreSavesAndLoadsADocumentAndRefusesADamagedFile() {
        val context = RuntimeEnvironment.getApplication()
        val store = DrawingStore(context)
        val meta = DrawingMeta(store.newId(), "Cat", 300, 200, 1234L, 0xFFFFF8EC.toInt(), ProjectKind.Animation, PaintMode.Pixel)
        val layers = listOf(
            Layer(1, "Ink", opacity = .5f, blend = LayerBlend.Multiply, allFrames = true, clipped = true, alphaLocked = true),
            Layer(2, "Paint", visible = false),
        )
        // The 4 x 3 green image lets the load be checked by width, height and the corner pixel (3,
        // 2).
        val image = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF00FF00.toInt()) }
        val marks = listOf(
            ink(1, 10f, 20f, 30f, 40f, 50f, 45f, atop = true, stabilizer = 2),
            Mark.Fill(2, image, 2f, 7L, atop = true, x = 5f, y = 6f),
            Mark.Text(1, "Hi\nthere", 40f, 50f, 24f, 15f, red, TextFont.Script, 7L),
        )
        // Frames 0 and 7 match the frame 7 given to the fill and text marks; the ink mark, built
        // with no frame, is expected back on frame 0.
        val snap = DocSnapshot(meta, layers, marks, listOf(0L, 7L), 12, mapOf(7L to 3), "PingPong",
            mapOf(7L to "Pop"), "song", .4f, "music-1.pcm")
        store.save(snap, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888))

        val back = store.load(meta.id)!!
        assertEquals(meta, back.meta)
        assertEquals(layers, back.layers)
        assertEquals(listOf(0L, 7L), back.frames)
        assertEquals(listOf(12, mapOf(7L to 3), "PingPong", mapOf(7L to "Pop"), "song", .4f, "music-1.pcm"),
            listOf(back.fps, back.holds, back.loop, back.cues, back.musicName, back.musicVolume, back.musicKey))
        val (a, b, c) = back.marks
        a as Mark.Ink
        val saved = (marks[0] as Mark.Ink).stroke
        assertEquals(listOf(1L, 0L, "marker", true, 2, red, 8f), listOf(a.layerId, a.frame, a.brushId, a.atop, a.stabilizer, a.stroke.brush.colorIntArgb, a.stroke.brush.size))
        // Collects every StrokeInput field of every point, so the load must keep timing, tool,
        // pressure, tilt, orientation and unit length, not only positions.
        fun fields(s: Stroke) = (0 until s.inputs.size).map { i ->
            s.inputs.populate(i, StrokeInput()).run { listOf(x, y, elapsedTimeMillis, toolType, pressure, tiltRadians, orientationRadians, strokeUnitLengthCm) }
        }
        assertEquals(fields(saved), fields(a.stroke))
        b as Mark.Fill
        assertEquals(listOf(2L, 7L, 2f, true, 5f, 6f, 4, 3, 0xFF00FF00.toInt()),
            listOf(b.layerId, b.frame, b.scale, b.atop, b.x, b.y, b.image.width, b.image.height, b.image.getPixel(3, 2)))
        c as Mark.Text
        assertEquals(listOf(1L, 7L, "Hi\nthere", 40f, 50f, 24f, 15f, red, TextFont.Script),
            listOf(c.layerId, c.frame, c.text, c.x, c.y, c.size, c.rotation, c.color, c.font))
        assertTrue(store.thumbnail(meta.id).isFile)

        // doc.bin: the format version first, "CYNK" last.
        val doc = File(context.filesDir, "drawings/${meta.id}/doc.bin")
        DataInputStream(SafeFile.open(doc)).use { assertEquals(10, it.readInt()) }
        val bytes = doc.readBytes()
        assertEquals("CYNK", String(bytes, bytes.size - 4, 4, Charsets.US_ASCII))
        // A file cut short, or from a newer format, is refused.
        doc.writeBytes(bytes.copyOf(bytes.size - 2))
        assertNull(store.load(meta.id))
        doc.writeBytes(bytes.copyOf().also { it[15] = 11 })
        assertNull(store.load(meta.id))
    }

    @Test
    fun docRendererPaintsAStrokeWhereItRuns() {
        val renderer = DocRenderer { Typeface.DEFAULT }
        val layers = listOf(Layer(1, "shown"), Layer(2, "hidden", visible = false))
        val marks = listOf(ink(1, 10f, 50f, 50f, 50f, 90f, 50f), ink(2, 10f, 20f, 50f, 20f, 90f, 20f))
        // A logical 100 x 100 at scale 2 gives a 200 x 200 bitmap, so the stroke drawn at y = 50
        // from x = 10 to 90 lands at y = 100, from x = 20 to 180.
        val bmp = renderer.renderBitmap(100, 100, layers, marks, 2f, white)
        assertEquals(200, bmp.width)
        assertEquals(red, bmp.getPixel(100, 100))
        // (170, 104) lies 4 px below that centre line, inside the red stroke; (100, 120) lies 20
        // px below it, on the white background.
        assertEquals(red, bmp.getPixel(170, 104))
        assertEquals(white, bmp.getPixel(100, 120))
        // The hidden layer's stroke does not show.
        assertEquals(white, bmp.getPixel(100, 40))
    }
}
