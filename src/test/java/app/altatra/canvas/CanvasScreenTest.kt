/*
 * Drives the canvas screen with Compose test input against a real CanvasViewModel, then checks the
 * view model's history, layers and flags, the files on disk, and how often the back callback ran.
 * open() builds the model and sets the content before every test, and clearFaults() clears any
 * injected fault after it, so each test starts from a square canvas with no fault installed. Taps
 * find toolbar controls by their "studio-action-" tag, strokes are drags across the root, and
 * pumpUntil runs the main looper for work that reports back on it.
 */
package app.altatra.canvas

import android.graphics.BitmapFactory
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.espresso.Espresso.pressBack
import app.altatra.DebugFaults
import app.altatra.doc.CanvasPreset
import app.altatra.doc.Mark
import app.altatra.withComponentActivity
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The canvas screen with its real view model, driven by touch and taps as a user would. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CanvasScreenTest {
    private val rule = createAndroidComposeRule<ComponentActivity>()

    @get:Rule val rules: RuleChain = withComponentActivity(rule)

    private lateinit var vm: CanvasViewModel
    /**
     * Counts onBack calls, so a test can tell whether leaving the screen happened; the gallery
     * test expects 0 while the save fails and 1 after the retry.
     */
    private var left = 0

    @Before
    fun open() {
        // Made here rather than by viewModel(): the library's factory keeps the first test's
        // Application, which each later test would otherwise write to.
        vm = CanvasViewModel(rule.activity.application)
        rule.setContent {
            CanvasScreen(
                drawingId = null, preset = CanvasPreset.Square, title = "Test",
                dark = false, onToggleTheme = {}, onBack = { left++ },
                vm = vm,
            )
        }
        rule.waitForIdle()
    }

    @After fun clearFaults() = DebugFaults.install(null)

    /**
     * Clicks the node tagged studio-action-<label> and waits for idle, so the next line sees the
     * state the click changed; the label must match the tag suffix exactly, e.g. "Undo" finds
     * studio-action-Undo.
     */
    private fun tap(label: String) = rule.onNodeWithTag("studio-action-$label").performClick().also { rule.waitForIdle() }

    private fun stroke() {
        rule.onRoot().performTouchInput {
            down(center)
            // Eight moves of (12, 9) carry the pointer 96 right and 72 down from the centre, a
            // 120-point diagonal, in one down-move-up gesture that the tests expect to become
            // exactly one ink mark.
            repeat(8) { moveBy(androidx.compose.ui.geometry.Offset(12f, 9f)) }
            up()
        }
        rule.waitForIdle()
    }

    /**
     * Reads marks straight from the view model's history, so undo shows up here without going
     * through the UI; fills and text marks are dropped.
     */
    private fun inks() = vm.history.current.filterIsInstance<Mark.Ink>()

    @Test
    fun brushPickedFromTheLibraryDrawsAStrokeThatUndoRemoves() {
        tap("Brush library")
        rule.onNode(hasSetTextAction()).performTextReplacement("Mark")
        rule.onNodeWithText("Marker").performClick()
        rule.waitForIdle()
        stroke()
        val drawn = inks().single()
        assertEquals("marker", drawn.brushId)
        assertEquals(vm.activeLayerId, drawn.layerId)
        tap("Undo")
        assertTrue(inks().isEmpty())
    }

    @Test
    fun layersPanelAddsALayer() {
        val before = vm.layers.size
        tap("Layers")
        tap("Add layer")
        assertEquals(before + 1, vm.layers.size)
    }

    @Test
    fun colourPickedInThePanelPaintsTheNextStroke() {
        tap("Colors")
        // The hex is typed without an alpha part, and the expected 0xFF12AB34 shows the next
        // stroke comes out fully opaque.
        rule.onNode(hasSetTextAction()).performTextReplacement("12AB34")
        tap("Close")
        stroke()
        assertEquals(0xFF12AB34.toInt(), inks().single().stroke.brush.colorIntArgb)
    }

    @Test
    fun shareSheetExportsAPngIntoCacheExports() {
        tap("Share")
        rule.onNodeWithText("Image (PNG)").performScrollTo().performClick()
        val exports = File(rule.activity.cacheDir, "exports")
        // The export hops to the main thread from a background one, so the main looper is run here.
        val end = System.currentTimeMillis() + 20_000
        // Polls every 2 ms for up to 20 seconds; on time-out the loop just ends, and the
        // listFiles()!! or single() below fails the test.
        while (exports.listFiles()?.any { it.name.endsWith(".png") } != true && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(2)
        }
        val png = exports.listFiles()!!.single { it.name.endsWith(".png") }.readBytes()
        assertNotNull(BitmapFactory.decodeByteArray(png, 0, png.size))
    }

    /** Runs the main looper until [done]: saves are written off it and report back on it. */
    private fun pumpUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        // This version never throws on time-out: after 20 seconds it returns, and the assertions
        // that follow report the failure.
        while (!done() && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(2) }
        rule.waitForIdle()
    }

    @Test
    fun galleryWhileSavesFailKeepsTheCanvasUntilRetrySaves() {
        DebugFaults.install("save-write")
        stroke()
        tap("Gallery")
        pumpUntil { vm.saveError != null }
        // Still 0 means the failed save kept the user on the canvas instead of calling onBack.
        assertEquals(0, left)
        DebugFaults.install(null)
        rule.onNodeWithText("Retry").performClick()
        pumpUntil { vm.saveError == null }
        tap("Gallery")
        pumpUntil { left == 1 }
        assertEquals(1, left)
        assertEquals(1, inks().size)
        assertTrue(File(rule.activity.filesDir, "drawings/${vm.meta.id}/doc.bin").exists())
    }

    @Test
    fun penOnlySwitchInTheWorkspaceSheetLeavesFingerDragsUndrawn() {
        rule.onNodeWithText("Test").performClick()
        tap("Appearance & language")
        // Pen only is the sheet's first switch, above the appearance options.
        rule.onAllNodes(isToggleable()).onFirst().performClick()
        assertTrue(vm.stylusMode)
        pressBack()
        stroke()
        // stroke() is a performTouchInput drag, which this test treats as a finger, so with
        // stylusMode on it must add no ink.
        assertTrue(inks().isEmpty())
    }
}
