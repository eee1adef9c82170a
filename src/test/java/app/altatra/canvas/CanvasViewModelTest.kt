/*
 * Exercises CanvasViewModel without any UI, through canvasOf and the draw, erase, fill, layer,
 * frame, save and export calls, then checks history, layers, files and exported bytes. Background
 * work reports back on the main looper, so pumpUntil advances that looper and its clock, and
 * onMain runs suspend calls on Dispatchers.Main while pumping. Exports are read back from
 * cache/exports and either parsed block by block as a GIF or measured against a Robolectric
 * encoder that copies each frame through.
 */
package app.altatra.canvas

import android.app.Application
import android.graphics.BitmapFactory
import android.media.MediaFormat
import android.net.Uri
import android.os.Looper
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import app.altatra.DebugFaults
import app.altatra.doc.Mark
import app.altatra.export.TimelapseExporter
import java.io.File
import java.nio.ByteBuffer
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaCodec

/** The canvas view model driven as the canvas screen drives it: gestures in screen points, the
 *  ink layer's finished strokes, the share sheet's exports on the main dispatcher. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CanvasViewModelTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    @After fun clearFaults() = DebugFaults.install(null)

    // FileProvider keeps the roots of the first test's data directory; each test has its own.
    @Before fun forgetFileRoots() =
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()

    private fun canvas(id: String? = null) = canvasOf(app, id)



    /** Runs the main looper (and its clock) until [done]. */
    private fun pumpUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 120_000
        while (!done()) {
            // Fails with "timed out" after 120 seconds of wall time instead of looping forever.
            check(System.currentTimeMillis() < end) { "timed out" }
            // idleFor moves the looper's clock ahead 100 ms on each pass, so messages posted with
            // a delay come due as well as those already queued.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(2)
        }
    }

    @OptIn(ExperimentalCoroutinesApi::class)
    private fun <T> onMain(block: suspend () -> T): T {
        // On Robolectric, Dispatchers.Main is the main looper, so this coroutine only makes
        // progress while pumpUntil idles that looper.
        val result = CoroutineScope(Dispatchers.Main).async { block() }
        pumpUntil { result.isCompleted }
        // getCompleted rethrows the block's exception if it failed, so a failing save or export
        // fails the test at this point.
        return result.getCompleted()
    }

    /** The shared export behind [uri]: FileProvider's root "exports" is cache/exports. */
    private fun read(uri: Uri): ByteArray {
        assertEquals("${app.packageName}.files", uri.authority)
        // Only the last path segment is used, so the export must sit directly in cache/exports,
        // not in a subfolder.
        return File(app.cacheDir, "exports/${uri.lastPathSegment}").readBytes()
    }

    @Test fun strokeLandsOnActiveLayerAndUndoRedo() {
        val vm = canvas()
        vm.draw(20f to 30f, 100f to 60f, 180f to 40f)
        val ink = vm.history.current.single() as Mark.Ink
        assertEquals(vm.activeLayerId, ink.layerId)
        vm.undo()
        assertTrue(vm.history.current.isEmpty())
        vm.redo()
        assertEquals(listOf(ink), vm.history.current)
    }

    @Test fun wholeStrokeEraserRemovesTheStrokeItCrosses() {
        val vm = canvas()
        vm.draw(20f to 100f, 180f to 100f)
        vm.draw(20f to 20f, 180f to 20f)
        val kept = vm.history.current[1]
        vm.tool = Tool.Eraser
        vm.beginWholeErase()
        // The eraser runs from canvas (100, 80) to (100, 120), crossing only the first stroke at y
        // = 100; both points go through vm.screen because the erase calls take screen points.
        val from = vm.screen(100f, 80f); val to = vm.screen(100f, 120f)
        vm.eraseAt(from.x, from.y)
        vm.eraseSegment(from, to)
        vm.finishWholeErase()
        assertEquals(listOf(kept), vm.history.current)
    }

    @Test fun floodFillStopsAtAStroke() {
        val vm = canvas()
        vm.recognizeOnLift = false
        vm.size = 60f
        // A thick (size 60) vertical wall at x = 100 running from y = -10 to 210, which separates
        // the fill's seed at x = 40 from the sampled pixel at x = 170.
        vm.draw(100f to -10f, 100f to 210f)
        vm.selectColor(0xFFFF0000.toInt())
        vm.tool = Tool.Fill
        val at = vm.screen(40f, 100f)
        vm.fillAt(at.x, at.y)
        pumpUntil { !vm.busy }
        val fill = vm.history.current.filterIsInstance<Mark.Fill>().single()
        assertEquals(vm.activeLayerId, fill.layerId)
        assertEquals(0xFFFF0000.toInt(), fill.image.getPixel(40, 100))
        // ushr 24 keeps the alpha byte; 0 means the far side of the wall stayed transparent.
        assertEquals(0, fill.image.getPixel(170, 100) ushr 24)
    }

    @Test fun layersAddReorderMergeAndDelete() {
        val vm = canvas()
        assertEquals(listOf(1L, 2L), vm.layers.map { it.id })
        vm.addLayer()
        assertEquals(3L, vm.activeLayerId)
        vm.draw(20f to 20f, 180f to 180f)
        vm.moveLayer(3L, up = false)
        // Moving layer 3 down puts it between 1 and 2, so mergeDown(3) folds it into layer 1,
        // which is why the stroke's layerId is 1 afterwards.
        assertEquals(listOf(1L, 3L, 2L), vm.layers.map { it.id })
        vm.mergeDown(3L)
        assertEquals(listOf(1L, 2L), vm.layers.map { it.id })
        assertEquals(1L, vm.history.current.single().layerId)
        vm.deleteLayer(1L)
        assertEquals(listOf(2L), vm.layers.map { it.id })
        assertTrue(vm.history.current.isEmpty())
        assertTrue(!vm.history.canUndo)
    }

    @Test fun mergeDownThenUndoKeepsTheMarksInThePicture() {
        val vm = canvas()
        vm.draw(20f to 20f, 100f to 20f, 180f to 20f)
        vm.addLayer()
        vm.draw(20f to 180f, 100f to 180f, 180f to 180f)
        vm.mergeDown(vm.activeLayerId)
        vm.undo()
        // Rendered at scale 1 with a null background; nonzero alpha at y = 20 and at y = 180 is
        // read as both strokes still showing after the undo.
        val picture = vm.renderer.renderBitmap(200, 200, vm.layers.toList(), vm.frameMarks(), 1f, null)
        assertTrue(picture.getPixel(100, 20) ushr 24 != 0 && picture.getPixel(100, 180) ushr 24 != 0)
    }

    @Test fun autosaveWritesAndOpenReloads() {
        val vm = canvas()
        vm.draw(20f to 20f, 180f to 180f)
        // One stroke plus one duplicated frame; the reload below is expected to hold two marks and
        // to open in animation mode.
        vm.addFrame(duplicate = true)
        val dir = File(app.filesDir, "drawings/${vm.meta.id}")
        pumpUntil { File(dir, "doc.bin").exists() && File(dir, "thumb.png").exists() }
        val thumb = File(dir, "thumb.png").readBytes()
        assertNotNull(BitmapFactory.decodeByteArray(thumb, 0, thumb.size))
        val again = canvas(vm.meta.id)
        assertEquals(vm.layers.toList(), again.layers.toList())
        assertEquals(vm.frames.toList(), again.frames.toList())
        assertEquals(2, again.history.current.size)
        assertTrue(again.animationMode)
    }

    @Test fun injectedSaveFaultShowsTheErrorAndRetrySaves() {
        DebugFaults.install("save-write")
        val vm = canvas()
        vm.draw(20f to 20f, 180f to 180f)
        // Runs saveNow on the main dispatcher through onMain; it is expected to return false while
        // the write fault is installed.
        assertTrue(!onMain { vm.saveNow() })
        assertNotNull(vm.saveError)
        DebugFaults.install(null)
        vm.retrySave()
        pumpUntil { vm.saveError == null }
        assertTrue(File(app.filesDir, "drawings/${vm.meta.id}/doc.bin").exists())
    }

    @Test fun threeFrameAnimationExportsAsThreeFrameGif() {
        val vm = canvas()
        vm.animationMode = true
        vm.draw(20f to 20f, 60f to 60f)
        vm.addFrame(duplicate = false)
        vm.draw(80f to 80f, 120f to 120f)
        vm.addFrame(duplicate = false)
        vm.draw(140f to 140f, 180f to 180f)
        val gif = read(onMain { vm.exportAnimation(gif = true, watermark = false, onProgress = {}) })
        assertEquals("GIF89a", String(gif, 0, 6))
        assertEquals(3, gifFrames(gif))
    }

    /** Counts the image descriptors of a GIF by walking its blocks. */
    private fun gifFrames(b: ByteArray): Int {
        // Reads byte i as 0 to 255, since Kotlin bytes are signed.
        fun u(i: Int) = b[i].toInt() and 0xFF
        // Skips a chain of sub-blocks, each a length byte followed by that many bytes, and returns
        // the index just past the zero-length terminator.
        fun subBlocks(start: Int): Int { var i = start; while (u(i) != 0) i += u(i) + 1; return i + 1 }
        // The header (6 bytes) and logical screen descriptor (7 bytes) end at offset 13; if the
        // packed byte at offset 10 has the 0x80 flag, a global colour table of 3 * 2^(n+1) bytes
        // follows, e.g. n = 7 gives 3 * (2 shl 7) = 768.
        var i = 13 + if (u(10) and 0x80 != 0) 3 * (2 shl (u(10) and 7)) else 0
        var frames = 0
        while (u(i) != 0x3B) when (u(i)) {
            // An extension: the introducer and label take two bytes, then its sub-blocks follow.
            0x21 -> i = subBlocks(i + 2)
            0x2C -> {
                frames++
                val local = if (u(i + 9) and 0x80 != 0) 3 * (2 shl (u(i + 9) and 7)) else 0
                // The image descriptor is 10 bytes with its packed byte at offset 9; after any
                // local colour table comes one LZW code-size byte, then the image data sub-blocks.
                i = subBlocks(i + 10 + local + 1)
            }
            else -> error("bad block ${u(i)} at $i")
        }
        return frames
    }

    /** A hardware H.264 encoder is a device: this one hands each frame's first bytes through. */
    private fun registerPassThroughEncoder() = ShadowMediaCodec.addEncoder(
        MediaFormat.MIMETYPE_VIDEO_AVC,
        ShadowMediaCodec.CodecConfig(1080 * 1920 * 3 / 2, SAMPLE) { input: ByteBuffer, output: ByteBuffer ->
            input.limit(input.position() + minOf(input.remaining(), output.remaining()))
            // The limit set just above caps the copy at the output's remaining room, so put cannot
            // overflow. Input buffers hold a 1080 x 1920 frame at 1.5 bytes a pixel, and output
            // buffers hold SAMPLE bytes.
            output.put(input)
        },
    )

    @Test fun animationAndTimelapseExportAsVideo() {
        registerPassThroughEncoder()
        val vm = canvas()
        vm.animationMode = true
        vm.fps = 2
        vm.draw(20f to 20f, 60f to 60f)
        vm.addFrame(duplicate = false)
        vm.draw(80f to 80f, 120f to 120f)
        val mp4 = read(onMain { vm.exportAnimation(gif = false, watermark = true, onProgress = {}) })
        // Two frames looped to the four-second minimum at 2 fps, one sample a frame.
        assertEquals(8 * SAMPLE, mp4.size)
        val options = TimelapseExporter.Options(drawSeconds = 0.2f, holdSeconds = 0f)
        val timelapse = read(onMain { vm.exportTimelapse(false, {}, options) })
        // 0.2 s of drawing at 30 fps and no hold.
        assertEquals(6 * SAMPLE, timelapse.size)
        assertNull(vm.saveError)
    }

    private companion object {
        /**
         * The output buffer size of the pass-through encoder, so each encoded frame is expected to
         * add exactly this many bytes to an export, e.g. 8 frames give 32768.
         */
        const val SAMPLE = 4096
    }
}
