/*
 * Robolectric UI tests that launch MainActivity through ActivityScenario and drive it with an
 * empty compose rule. One test walks onboarding, opens a canvas, then switches language and theme,
 * and relaunches to check that both were stored; another checks that a fault extra is taken only
 * while the app is debuggable; a third opens a template and checks what the drawing store saved.
 * Setup and teardown reset global state that tests in the same JVM would otherwise share.
 */
package app.altatra

import android.app.Application
import android.content.Intent
import android.content.pm.ApplicationInfo
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.altatra.canvas.SampleAnimations
import app.altatra.designsystem.AppLanguage
import app.altatra.designsystem.AppStrings
import app.altatra.doc.DrawingStore
import app.altatra.doc.ProjectKind
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * A fixed 1000dp screen height gives every test the same layout.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1000dp")
class MainActivityTest {
    /**
     * The empty rule starts no activity itself; it finds the one each ActivityScenario launches.
     */
    @get:Rule val compose = createEmptyComposeRule()

    // AppStrings is one object for the whole test JVM: the next tests read English.
    @After fun english() = AppStrings.setLanguage(AppLanguage.English)

    // The view model factory keeps the first test's Application in a static, and with it that
    // test's files: each test's view models are to use its own.
    @Before fun forgetViewModelFactory() =
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").run { isAccessible = true; set(null, null) }

    /**
     * Shared first-run path: the intro shows, three Next taps and the start button reach home, and
     * home must show the daily prompt heading.
     */
    private fun onboard() {
        compose.onNodeWithText("Hi, I'm Cyra!").assertExists()
        repeat(3) { compose.onNodeWithText("Next").performClick() }
        compose.onNodeWithText("Let's draw!").performClick()
        compose.onNodeWithText("Today's prompt").assertExists()
    }

    @Test
    fun onboardsOnceOpensACanvasAndRelaunchesWithTheStoredThemeAndLanguage() {
        ActivityScenario.launch(MainActivity::class.java).use {
            onboard()
            // Takes the first horizontally scrollable list and scrolls it until the Square entry
            // is composed, since it may start off screen.
            compose.onAllNodes(hasScrollToNodeAction() and SemanticsMatcher.keyIsDefined(SemanticsProperties.HorizontalScrollAxisRange))[0]
                .performScrollToNode(hasText("Square"))
            compose.onNodeWithText("Square").performClick()
            compose.onNodeWithContentDescription("Gallery").performClick()
            // Gallery leaves once the drawing's save has been written.
            compose.waitUntil(10_000) { compose.onAllNodesWithText("Today's prompt").fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithContentDescription("Appearance & language").performClick()
            compose.onNodeWithContentDescription("Français").performClick()
            compose.onNodeWithContentDescription("Minuit").performScrollTo().performClick()
        }
        // The second launch shows the French home heading without onboarding, which proves both
        // the skip and the stored language.
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("Thème du jour").assertExists()
            compose.onNodeWithContentDescription("Apparence et langue").performClick()
            // The stored theme must show as selected in the French settings.
            compose.onNodeWithContentDescription("Minuit").performScrollTo().assertIsSelected()
        }
    }

    @Test
    fun theFaultExtraIsTakenOnlyByADebuggableBuild() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val intent = Intent(app, MainActivity::class.java).putExtra("fault", "save-write")
        try {
            // With the application flagged debuggable, the extra ends up in DebugFaults.active.
            ActivityScenario.launch<MainActivity>(intent).use { assertEquals(setOf("save-write"), DebugFaults.active) }
            // Clears the first launch's faults, so the second assertion sees only what the next
            // launch installs.
            DebugFaults.install(null)
            // Clearing the debuggable flag on the shared application makes the next launch ignore
            // the extra.
            app.applicationInfo.flags = app.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE.inv()
            ActivityScenario.launch<MainActivity>(intent).use { assertEquals(emptySet<String>(), DebugFaults.active) }
        } finally {
            // Faults are global, and clearing them in finally keeps a failed assertion from
            // leaking them into other tests.
            DebugFaults.install(null)
        }
    }

    @Test
    fun aTemplateCardOpensItsSampleClip() {
        ActivityScenario.launch(MainActivity::class.java).use {
            onboard()
            // The sample clips are the templates; the first card is the ball's.
            compose.onNodeWithText("Bounce study").performClick()
            compose.onNodeWithContentDescription("Gallery").performClick()
            // Waiting for two nodes with the title gives the save time to finish before the store
            // is read.
            compose.waitUntil(10_000) { compose.onAllNodesWithText("Bounce study").fetchSemanticsNodes().size == 2 }
            val store = DrawingStore(ApplicationProvider.getApplicationContext())
            // single() fails the test unless exactly one drawing was saved.
            val saved = store.load(store.list().single().id)!!
            assertEquals("Bounce study" to ProjectKind.Animation, saved.meta.title to saved.meta.kind)
            // The saved clip must have exactly the sample's frame count.
            assertEquals(SampleAnimations.FRAMES, saved.frames.size)
        }
    }
}
