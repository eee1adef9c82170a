package app.altatra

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
import androidx.test.core.app.ActivityScenario
import app.altatra.designsystem.AppLanguage
import app.altatra.designsystem.AppStrings
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1000dp")
class MainActivityTest {
    @get:Rule val compose = createEmptyComposeRule()

    // AppStrings is one object for the whole test JVM: the next tests read English.
    @After fun english() = AppStrings.setLanguage(AppLanguage.English)

    @Test
    fun onboardsOnceOpensACanvasAndRelaunchesWithTheStoredThemeAndLanguage() {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("Hi, I'm Cyra!").assertExists()
            repeat(3) { compose.onNodeWithText("Next").performClick() }
            compose.onNodeWithText("Let's draw!").performClick()
            compose.onNodeWithText("Today's prompt").assertExists()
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
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("Thème du jour").assertExists()
            compose.onNodeWithContentDescription("Apparence et langue").performClick()
            compose.onNodeWithContentDescription("Minuit").performScrollTo().assertIsSelected()
        }
    }
}
