/*
 * Robolectric Compose tests of the home screen: each test writes drawings straight into a
 * DrawingStore on the application context, shows HomeScreen with a HomeViewModel on that same
 * context, then checks the text shown, the callbacks fired and what was stored. save() dates each
 * drawing at noon a chosen number of days back, so gallery order and the day streak follow from
 * daysAgo alone. Content that appears after setContent is polled with waitUntil for up to five
 * seconds before the test acts on it.
 */
package app.altatra.home

import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.remember
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import app.altatra.designsystem.AltatraTheme
import app.altatra.doc.CanvasPreset
import app.altatra.doc.DocSnapshot
import app.altatra.doc.DrawingMeta
import app.altatra.doc.DrawingStore
import app.altatra.doc.Layer
import app.altatra.doc.ProjectKind
import app.altatra.learn.Achievements
import app.altatra.withComponentActivity
import java.time.LocalDate
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1000dp")
class HomeTest {
    private val compose = createComposeRule()
    /**
     * The compose rule is not annotated itself; it runs only as part of this chain.
     */
    @get:Rule val rules: RuleChain = withComponentActivity(compose)
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Shares storage with the screen's view model, so drawings saved here are the ones the gallery
     * lists, and deletions made on screen show up in store.list().
     */
    private val store = DrawingStore(context)

    /** Saves an empty one-layer drawing last touched at noon [daysAgo] days ago. */
    private fun save(title: String, daysAgo: Long): DrawingMeta {
        // Noon in the system zone stays on the intended calendar day even if a daylight-saving
        // shift moves the clock an hour; daysAgo 1 gives yesterday at 12:00, as epoch millis.
        val noon = LocalDate.now().minusDays(daysAgo).atTime(12, 0).atZone(ZoneId.systemDefault())
        // The 64 by 64 here matches the thumbnail bitmap saved with the drawing.
        val meta = DrawingMeta(store.newId(), title, 64, 64, noon.toInstant().toEpochMilli())
        // Only the single layer with id 1 is given; no test reads the rest of this snapshot back.
        val snap = DocSnapshot(meta, listOf(Layer(1, "Layer 1")), emptyList(), listOf(1L), 12, emptyMap(), "Loop", emptyMap(), null, 1f, null)
        store.save(snap, Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888))
        return meta
    }

    /**
     * Defaults let each test pass only the callbacks it records.
     */
    private fun show(
        onOpen: (DrawingMeta) -> Unit = {},
        onNew: (CanvasPreset, String, ProjectKind) -> Unit = { _, _, _ -> },
        onNewCanvas: (Int, Int, ProjectKind) -> Unit = { _, _, _ -> },
    ) = compose.setContent {
        // Made here rather than by viewModel(): the sandbox keeps the view model factory, with the
        // Application of the test that ran first, from one test to the next.
        AltatraTheme { HomeScreen(false, {}, onOpen, onNew, onNewCanvas, {}, {}, remember { HomeViewModel(context as Application) }) }
    }

    /**
     * waitUntil throws once the five seconds pass without a match, failing the test.
     */
    private fun waitForText(text: String) =
        compose.waitUntil(5_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun galleryOpensOneDrawingAndDeletesTheOther() {
        // Sun is dated today and Moon yesterday, so Sun is the newer of the two.
        val sun = save("Sun", 0)
        val moon = save("Moon", 1)
        var opened: DrawingMeta? = null
        show(onOpen = { opened = it })
        waitForText("Moon")
        // Each card shows its saved thumbnail, described by the drawing's title.
        compose.waitUntil(5_000) { compose.onAllNodesWithContentDescription("Moon").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Moon").performClick()
        // The click runs onOpen at once, so the recorded drawing can be checked without waiting.
        assertEquals(moon.id, opened?.id)
        // Newest first: the first card is Sun's. Delete asks before it deletes.
        compose.onAllNodesWithContentDescription("Delete")[0].performClick()
        compose.onNodeWithText("Delete this drawing?").assertExists()
        // The card buttons carry "Delete" only as a content description, so matching by text finds
        // just the dialog's button.
        compose.onNodeWithText("Delete").performClick()
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Sun").fetchSemanticsNodes().isEmpty() }
        // Checks that the deletion reached storage, not only the screen.
        assertEquals(listOf(moon.id), store.list().map { it.id })
    }

    @Test
    fun threeDaysInARowAwardStreak3() {
        (0L..2L).forEach { save("Day $it", it) }
        show()
        // Drawings dated today, yesterday and the day before make three days in a row.
        waitForText("🔥 3 day streak")
        // Showing the screen is enough to record the badge in Achievements for this context.
        assertTrue("streak-3" in Achievements.earned(context))
    }

    @Test
    fun newCanvasFromPresetOrCustomSize() {
        var preset: Triple<CanvasPreset, String, ProjectKind>? = null
        var custom: Triple<Int, Int, ProjectKind>? = null
        show(onNew = { p, t, k -> preset = Triple(p, t, k) }, onNewCanvas = { w, h, k -> custom = Triple(w, h, k) })
        // Picks the animation kind before opening the custom-size form, so both paths below report
        // ProjectKind.Animation.
        compose.onNodeWithText("Animation").performClick()
        compose.onNodeWithText("Custom size").performClick()
        compose.onNodeWithText("Create an animation").assertExists()
        // The first two text fields are taken as width and height, in that order.
        val (width, height) = compose.onAllNodes(hasSetTextAction()).let { it[0] to it[1] }
        // 5000 by 5000 breaks both limits: over 4096 per side and 25 megapixels, above 12.
        width.performTextReplacement("5000"); height.performTextReplacement("5000")
        compose.onNodeWithText("Create").assertIsNotEnabled()
        compose.onNodeWithText("Use 64–4096 pixels per side, up to 12 megapixels.").assertExists()
        // 2048 by 1024 is 2,097,152 pixels, within both limits, so Create is enabled again.
        width.performTextReplacement("2048"); height.performTextReplacement("1024")
        compose.onNodeWithText("Create").performClick()
        assertEquals(Triple(2048, 1024, ProjectKind.Animation), custom)
        // The chosen width is remembered in the workspace preferences; the default 0 would mean
        // nothing was stored.
        assertEquals(2048, context.getSharedPreferences("workspace", Context.MODE_PRIVATE).getInt("canvas-width", 0))

        // A preset card passes (kind, title, preset) and the gallery hands on (preset, title, kind).
        // With no drawings saved, the first row that scrolls sideways is the new-canvas row.
        compose.onAllNodes(hasScrollToNodeAction() and SemanticsMatcher.keyIsDefined(SemanticsProperties.HorizontalScrollAxisRange))[0]
            .performScrollToNode(hasText("Landscape"))
        compose.onNodeWithText("Landscape").performClick()
        // The preset path uses the title "Untitled" and keeps the kind chosen earlier.
        assertEquals(Triple(CanvasPreset.Landscape, "Untitled", ProjectKind.Animation), preset)
    }
}
