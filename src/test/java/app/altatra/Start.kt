/*
 * Drives the whole app through one long test in a fixed order: onboarding, the gallery, a new
 * canvas, a template, the motion studio, the update center and the language switch. Each stage
 * relies on the screen the previous one left open. The step helper shares the launched activity
 * and a running shot counter, so steps must come after the activity is captured. Screens come from
 * whichever window is on top.
 */
package app.altatra

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import app.altatra.updates.AppUpdateModel
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import updateserver.UpdateServer

/**
 * The README's start command, `mvn -B test -Dtest=Start`: runs MainActivity in Robolectric and walks
 * its screens as a user would, against the update server stand-in of stubs/update-server. Each
 * screen goes to target/screens/ and each step is printed. No test pattern matches its name, so
 * `mvn test` leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w320dp-h720dp")
class Start {
    /**
     * An empty rule is used because ActivityScenario launches the activity inside the test; the
     * rule then finds the composition of whichever activity is running.
     */
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * Set inside onActivity; step reads it, so no step may run before the launch.
     */
    private lateinit var activity: MainActivity
    /**
     * The relative path resolves against the working directory, and the folder is created when the
     * test instance is built.
     */
    private val screens = File("target/screens").apply { mkdirs() }
    /**
     * Numbers the files in the order taken, so the third shot is "03-canvas.png".
     */
    private var shots = 0

    /** Prints the step and draws the top window (a dialog, when one shows) to target/screens/. */
    private fun step(what: String, name: String) {
        compose.waitForIdle()
        // A dialog has its own decor view outside the activity's, so it is drawn instead when it
        // is showing. A dismissed dialog can still be the latest, so the isShowing check falls
        // back to the activity.
        val view = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView ?: activity.window.decorView
        // The bitmap takes the laid-out size of the view; an unmeasured view of zero width would
        // make createBitmap throw.
        val image = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(image))
        val file = File(screens, "%02d-%s.png".format(++shots, name))
        file.outputStream().use { image.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("$what: $file")
    }

    /** Leaves the canvas, which goes once its save is written. */
    private fun toGallery() {
        compose.onNodeWithContentDescription("Gallery").performClick()
        // Polls for up to 20 s for the gallery's "Today's prompt" text and throws if it never
        // appears, so a save that does not finish fails the walk.
        compose.waitUntil(20_000) { compose.onAllNodesWithText("Today's prompt").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun walk() {
        // The server is started before the launch, so the update check can reach it, and it is
        // stopped in the finally block even when a step throws.
        val server = UpdateServer.start(File("stubs/update-server/files"))
        try { ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            scenario.onActivity { activity = it }
            step("Started MainActivity: onboarding", "onboarding")
            // The count must match the onboarding pages before the last one, whose button reads
            // "Let's draw!".
            repeat(3) { compose.onNodeWithText("Next").performClick() }
            compose.onNodeWithText("Let's draw!").performClick()
            step("Finished onboarding: the gallery", "gallery")
            // Takes the first node that scrolls horizontally, so it depends on the preset row
            // being the first such list on the gallery.
            compose.onAllNodes(hasScrollToNodeAction() and SemanticsMatcher.keyIsDefined(SemanticsProperties.HorizontalScrollAxisRange))[0]
                .performScrollToNode(hasText("Square"))
            compose.onNodeWithText("Square").performClick()
            step("New drawing from the Square preset: the canvas", "canvas")
            // Twelve moves of (12, 7) carry the finger 144 px right and 84 px down from the
            // centre.
            compose.onRoot().performTouchInput { down(center); repeat(12) { moveBy(Offset(12f, 7f)) }; up() }
            step("Drew a stroke", "stroke")
            toGallery()
            step("Back to the gallery, which lists the drawing", "gallery-with-drawing")
            compose.onNodeWithText("Bounce study").performClick()
            step("Opened the Bounce study template: the sample clip on an animation canvas", "template")
            toGallery()
            compose.onNodeWithText("Motion Studio").performClick()
            step("Opened Motion Studio", "motion-studio")
            compose.onNodeWithTag("studio-action-New motion project").performClick()
            step("Started a motion project: the editor", "motion-editor")
            compose.onNodeWithTag("studio-action-Close project").performClick()
            compose.onNodeWithTag("studio-action-Back").performClick()
            compose.onNodeWithContentDescription("Updates").performClick()
            // The update center checks the stand-in at once; its progress bar never idles, so the
            // main looper is run until the check ends.
            val updates = ViewModelProvider(activity)[AppUpdateModel::class.java]
            val end = System.currentTimeMillis() + 30_000
            // idle runs the queued main-looper work, and the sleep gives background threads time.
            // The loop ends when busy clears or after 30 s; a timeout does not fail the test, and
            // the status is printed as it stands.
            do { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) } while (updates.busy && System.currentTimeMillis() < end)
            step("Opened the update center, which checked the stand-in server: ${updates.status}", "update-center")
            // Back on the latest dialog closes the update center.
            ShadowDialog.getLatestDialog().onBackPressed()
            compose.onNodeWithContentDescription("Appearance & language").performClick()
            compose.onNodeWithContentDescription("Français").performClick()
            // After choosing French, the labels are French, so the close button is found by
            // "Terminé".
            compose.onNodeWithText("Terminé").performClick()
            // The substring match finds the streak label by its flame, and single() requires that
            // node to hold exactly one text.
            val streak = compose.onNodeWithText("🔥", substring = true).fetchSemanticsNode().config[SemanticsProperties.Text]
            step("The gallery in French, its streak reading \"${streak.single()}\"", "gallery-french")
        } } finally {
            server.stop(0)
        }
    }
}
