/*
 * Clicks through OnboardingScreen and checks that each Next shows the following page title and
 * that only the final button calls onFinish, exactly once.
 */
package app.altatra.onboarding

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import app.altatra.designsystem.AltatraTheme
import app.altatra.withComponentActivity
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OnboardingTest {
    private val compose = createComposeRule()
    @get:Rule val rules: RuleChain = withComponentActivity(compose)

    @Test
    fun nextWalksTheFourPagesThenFinishes() {
        // Counts calls rather than flagging one, so a second onFinish would fail the last
        // assertion.
        var finished = 0
        compose.setContent { AltatraTheme { OnboardingScreen(onFinish = { finished++ }) } }
        // Three Next clicks move from the first page through pages two, three and four.
        listOf("Show off your art", "Level up daily", "Your style, your way").forEach { title ->
            compose.onNodeWithText("Next").performClick()
            compose.onNodeWithText(title).assertIsDisplayed()
        }
        // No page before the last may finish onboarding.
        assertEquals(0, finished)
        compose.onNodeWithText("Let's draw!").performClick()
        assertEquals(1, finished)
    }
}
