/*
 * Tests canvas editing on CanvasViewModel in two ways: by calling the view model as the screen
 * does, and by injecting touches into a real CanvasScreen hosted by the compose rule. xs reads
 * back stroke inputs, and layerPixel and paintedHeight render marks to bitmaps so that results can
 * be checked as pixels. pumpUntil runs the paused main looper until asynchronous work lands, and
 * onMain uses it to run suspend calls on the main dispatcher. For screen-based tests, screen()
 * must be called before drag or tapWith.
 */
package app.altatra.canvas

import android.graphics.Bitmap
import android.graphics.Color
import android.media.MediaFormat
import android.net.Uri
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performTouchInput
import androidx.ink.strokes.StrokeInput
import app.altatra.doc.CanvasPreset
import app.altatra.doc.Mark
import app.altatra.doc.PaintMode
import app.altatra.engine.CanvasSize
import app.altatra.engine.Easing
import app.altatra.engine.Sfx
import app.altatra.engine.SymmetryMode
import app.altatra.withComponentActivity
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource

/** Canvas editing (selection, drawing aids, photo layers and adjustments, sound) driven as the
 *  canvas screen drives the view model; the gestures through the screen itself. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CanvasEditingTest {
    private val rule = createAndroidComposeRule<ComponentActivity>()

    @get:Rule val rules: RuleChain = withComponentActivity(rule)

    /**
     * A getter, so the application is read only after the rule has launched the activity.
     */
    private val app get() = rule.activity.application

    private fun canvas(id: String? = null) = canvasOf(app, id)



    /** The x of each input of an ink mark, rounded. */
    private fun Mark.xs(): List<Int> {
        // Throws ClassCastException for any mark that is not ink.
        val ink = this as Mark.Ink
        // One StrokeInput is reused; populate overwrites it in place for each index.
        val p = StrokeInput()
        // Rounding maps an x of 19.6 to 20, so small float drift does not break exact list
        // comparisons.
        return (0 until ink.stroke.inputs.size).map { ink.stroke.inputs.populate(it, p); Math.round(p.x) }
    }

    private fun pumpUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 60_000
        while (!done()) {
            // Fails with "timed out" after 60 s instead of hanging the build.
            check(System.currentTimeMillis() < end) { "timed out" }
            // idle runs the queued main-looper tasks, and the sleep lets background threads post
            // their results.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(2)
        }
    }

    @OptIn(ExperimentalCoroutinesApi::class)
    private fun <T> onMain(block: suspend () -> T): T {
        // The async block is only queued on the main looper; pumpUntil runs it.
        val result = CoroutineScope(Dispatchers.Main).async { block() }
        pumpUntil { result.isCompleted }
        // getCompleted returns the value, or rethrows what the block threw.
        return result.getCompleted()
    }

    @Test fun selectionMovesTweensFlipsDuplicatesAndDeletes() {
        val vm = canvas()
        // Animation mode is needed for tweening to create frames.
        vm.animationMode = true
        vm.draw(20f to 20f, 40f to 40f, 60f to 30f)
        val ink = vm.history.current.single()
        vm.tool = Tool.Lasso
        vm.rectSelect = true
        // With rectSelect on, the start point and one added point are the corners of the
        // rectangle.
        fun select(from: Pair<Float, Float>, to: Pair<Float, Float>) {
            vm.lassoStart(vm.screen(from.first, from.second)); vm.lassoAdd(vm.screen(to.first, to.second)); vm.lassoFinish()
        }
        select(10f to 10f, 70f to 70f)
        assertEquals(setOf(ink), vm.selection)
        val o = vm.screen(0f, 0f); val d = vm.screen(100f, 0f)
        // moveSelection takes a screen-space delta: the difference of two screen points is 100
        // world units along x at the current zoom.
        vm.moveSelection(d.x - o.x, d.y - o.y)
        assertTrue(vm.canTween)
        // Two in-betweens give 3 frames. The inputs go from x 20, 40, 60 to 120, 140, 160, and
        // Linear puts the middle frame halfway at 70, 90, 110.
        vm.tweenSelection(2, Easing.Linear, squash = false)
        assertEquals(3, vm.frames.size)
        assertEquals(listOf(listOf(20, 40, 60), listOf(70, 90, 110), listOf(120, 140, 160)),
            vm.frames.map { f -> vm.history.current.single { it.frame == f }.xs() })
        select(100f to 10f, 180f to 70f)
        // Flipping about the selection's centre, 140, maps 120 to 160 and 160 to 120, which
        // reverses the list.
        vm.flipSelection(horizontal = true)
        vm.duplicateSelection()
        assertEquals(listOf(listOf(160, 140, 120), listOf(160, 140, 120)),
            vm.history.current.filter { it.frame == vm.currentFrame }.map { it.xs() })
        vm.deleteSelection()
        // Deleting the selection removes one of the two copies on the frame, leaving one.
        assertEquals(1, vm.history.current.count { it.frame == vm.currentFrame })
    }

    private fun screen(vm: CanvasViewModel) = rule.setContent {
        // Passing vm makes the screen drive the same view model the test reads. The 200 by 200
        // size fixes the world coordinates the drags use.
        CanvasScreen(null, CanvasPreset.Square, "Test", customSize = CanvasSize(200, 200),
            dark = false, onToggleTheme = {}, onBack = {}, vm = vm)
    }.also { rule.waitForIdle() }

    private fun touch(block: androidx.compose.ui.test.TouchInjectionScope.() -> Unit) {
        rule.onRoot().performTouchInput(block)
        // Waiting for idle after input lets recomposition and gesture handlers finish before the
        // test reads state.
        rule.waitForIdle()
    }

    /** A finger drag through world points, on the screen. */
    private fun CanvasViewModel.drag(vararg points: Pair<Float, Float>) = touch {
        // Converts world points through the current viewport, so drags land on the intended world
        // points at any fit or zoom.
        val at = points.map { (x, y) -> viewport.toScreen(x, y).let { (sx, sy) -> Offset(sx, sy) } }
        down(at[0]); at.drop(1).forEach { moveTo(it) }; up()
    }

    private fun tapWith(fingers: Int) = touch {
        // Pointer ids 0 to n-1 sit 50 px apart. All go down before any lifts, so the screen sees
        // one multi-finger tap.
        repeat(fingers) { down(it, center + Offset(50f * it, 0f)) }
        repeat(fingers) { up(it) }
    }

    /** Height of the painted rows of [mark] rendered alone. */
    private fun CanvasViewModel.paintedHeight(mark: Mark): Int {
        val image = renderer.renderBitmap(meta.width, meta.height, layers.toList(), listOf(mark), 1f, null)
        val rows = (0 until image.height).filter { y -> (0 until image.width).any { x -> image.getPixel(x, y) ushr 24 != 0 } }
        // Empty rows would make last() throw, so the mark must paint something.
        return rows.last() - rows.first()
    }

    @Test fun drawingAidsAndMultiFingerTaps() {
        val vm = CanvasViewModel(app)
        screen(vm)
        vm.size = 5f
        vm.recognizeOnLift = false
        vm.symmetry = SymmetryMode.Mirror
        vm.drag(40f to 100f, 60f to 110f, 80f to 120f)
        val (drawn, mirrored) = vm.history.current
        // On the 200-wide canvas, Mirror reflects each x to 200 - x.
        assertEquals(drawn.xs().map { 200 - it }, mirrored.xs())
        vm.symmetry = SymmetryMode.Off
        tapWith(2)
        // A two-finger tap undoes the drawn and mirrored pair together, so they form one history
        // step.
        assertTrue(vm.history.current.isEmpty())
        tapWith(3)
        // A three-finger tap brings both back.
        assertEquals(listOf(drawn, mirrored), vm.history.current)

        // Thirteen points run from x 40 to 160, swinging 40 units between y 80 and 120.
        val zigzag = Array(13) { i -> (40f + 10f * i) to if (i % 2 == 0) 80f else 120f }
        vm.drag(*zigzag)
        vm.stabilizer = 5
        vm.drag(*zigzag)
        val (raw, smooth) = vm.history.current.drop(2)
        // Stabilizer 5 must flatten the swing to less than half the raw stroke's painted height.
        assertTrue(vm.paintedHeight(smooth) < vm.paintedHeight(raw) / 2)
        vm.stabilizer = 0

        vm.paintMode = PaintMode.Pixel
        vm.drag(20f to 180f, 180f to 180f)
        // In Pixel mode the stroke is baked as a Fill mark asynchronously, so the test waits for
        // the pending effects to clear.
        pumpUntil { vm.pendingEffects.isEmpty() }
        assertTrue(vm.history.current.last() is Mark.Fill)
        assertNotEquals(0, vm.layerPixel(100, 180))
        vm.stylusMode = true
        val before = vm.viewport
        val marks = vm.history.current.toList()
        vm.drag(100f to 100f, 150f to 150f)
        assertEquals(marks, vm.history.current)
        // With stylusMode on, a finger drag adds no mark and moves the viewport instead.
        assertNotEquals(before, vm.viewport)
    }

    /** The active layer's pixel at a world point. */
    private fun CanvasViewModel.layerPixel(x: Int, y: Int) = renderer.renderBitmap(meta.width, meta.height,
        layers.toList(), frameMarks(), 1f, null, onlyLayer = activeLayerId).getPixel(x, y)

    @Test fun photoLayerAndAdjustmentThatUndoes() {
        val vm = canvas()
        val blue = 0xFF2040C0.toInt()
        vm.importPhoto(Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888).apply { eraseColor(blue) })
        // The photo goes on a new layer, id 3, above the canvas's layers 1 and 2, and that layer
        // becomes active.
        assertEquals(listOf(1L, 2L, 3L), vm.layers.map { it.id })
        assertEquals("Photo", vm.layers.last().name)
        assertEquals(3L, vm.activeLayerId)
        assertEquals(blue, vm.layerPixel(100, 100))
        // The photo covers world point (100, 100) but not (100, 30).
        assertEquals(0, vm.layerPixel(100, 30))
        val photo = vm.history.current.single()
        vm.startAdjust(AdjustKind.HueSat)
        // Blue 0x2040C0 has a hue of about 228°; adding 180° gives about 48°, an orange, so red
        // ends up above blue.
        vm.updateAdjust { it.copy(hue = 180f) }
        // The panel's Apply, before the preview has landed: apply, then its close.
        vm.applyAdjust(); vm.cancelAdjust()
        // The adjustment lands asynchronously as a new mark, so the test compares by identity.
        pumpUntil { vm.history.current.single() !== photo }
        val adjusted = vm.layerPixel(100, 100)
        assertTrue(Color.blue(adjusted) < Color.red(adjusted))
        vm.undo()
        // A single undo restores the original pixel.
        assertEquals(blue, vm.layerPixel(100, 100))
    }

    /** A 44.1 kHz mono 16-bit WAV of [pcm]. */
    private fun wav(pcm: ShortArray): ByteArray {
        // 16-bit samples, little-endian as WAV requires.
        val data = ByteBuffer.allocate(pcm.size * 2).order(ByteOrder.LITTLE_ENDIAN).apply { asShortBuffer().put(pcm) }.array()
        // A 44-byte header: the RIFF size is 36 plus the data size; the fmt chunk is 16 bytes with
        // PCM format 1, 1 channel, 44100 Hz, a byte rate of 88200 (44100 × 2), a block align of 2
        // and 16 bits; then the data chunk.
        val head = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".toByteArray()).putInt(36 + data.size).put("WAVEfmt ".toByteArray())
            .putInt(16).putShort(1).putShort(1).putInt(44100).putInt(88200).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(data.size)
        return head.array() + data
    }

    /** The platform's extractor and decoder are the device's: this one hands a WAV's samples on. */
    private fun deviceReadsWav(file: File, wav: ByteArray) {
        val format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, 44100, 1)
        // Registers the samples after the 44-byte header as the track of that file URI, so the
        // import must read music from the same cache path.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(app, Uri.fromFile(file)), format, wav.copyOfRange(44, wav.size))
        // The decoder copies input to output, so raw PCM passes through unchanged.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_RAW,
            ShadowMediaCodec.CodecConfig(8192, 8192) { input: ByteBuffer, output: ByteBuffer -> output.put(input) })
    }

    @Test fun frameCueAndMusicAreSavedAndBeatsFound() {
        val vm = canvas()
        vm.setCue(vm.currentFrame, Sfx.Ding)
        // A click track: a 10 ms click every half second for four seconds.
        val clicks = ShortArray(44100 * 4) { if (it % 22050 < 441) 12000 else 0 }
        val wav = wav(clicks)
        deviceReadsWav(File(app.cacheDir, "music-import"), wav)
        onMain { vm.importMusic(wav, "clicks.wav", "audio/wav") }
        // The name drops the file's extension.
        assertEquals("clicks", vm.musicName)
        pumpUntil { vm.beats.isNotEmpty() }
        assertEquals(8, vm.beats.size)
        // Each beat must lie within 25 ms of its click.
        vm.beats.forEachIndexed { i, t -> assertEquals(i * 0.5f, t, 0.025f) }
        assertTrue(onMain { vm.saveNow() })
        // Reopening by id loads the saved document, so cues and music are checked after a round
        // trip through storage.
        val again = canvas(vm.meta.id)
        assertEquals(mapOf(vm.currentFrame to Sfx.Ding), again.cues.toMap())
        assertEquals("clicks", again.musicName)
        // The PCM must come back sample for sample.
        assertTrue(clicks.contentEquals(again.musicPcm))
    }
}
