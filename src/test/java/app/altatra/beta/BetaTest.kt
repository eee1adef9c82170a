/*
 * Covers beta reporting through BetaAgent and the app. A report typed into BetaButton's form is
 * saved, listed and shared as a chooser that streams the report's JSON from a content URI. The
 * application's uncaught-exception handler records a crash report and then hands the throwable to
 * the handler that was installed before it. The report store keeps at most 20 reports and drops
 * the one with the oldest modification time.
 */
package app.altatra.beta

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import app.altatra.withComponentActivity
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BetaTest {
    /**
     * The cast requires the test application to be CyrinkApplication.
     */
    private val app: CyrinkApplication = ApplicationProvider.getApplicationContext()
    /**
     * This rule is not annotated itself; the chain below wraps it, so the activity is registered
     * before the compose rule starts.
     */
    private val compose = createComposeRule()

    @get:Rule
    val rules: RuleChain = withComponentActivity(compose)

    @Suppress("DEPRECATION")
    @Test
    fun feedbackWrittenInTheFormIsListedAndShared() {
        compose.setContent { BetaButton() }
        compose.onNodeWithContentDescription("Beta reports").performClick()
        compose.onNodeWithText("Title").performTextInput("Brush lags")
        compose.onNodeWithText("Save").performClick()
        // The saved report opens for review.
        compose.onNodeWithText("Brush lags").assertExists()
        // single() also checks that the form wrote exactly one report.
        val report = BetaAgent.reports(app).single()
        compose.onNodeWithText("Share").performClick()
        // The started activity is the chooser; the real ACTION_SEND intent is nested in its
        // EXTRA_INTENT.
        val send = shadowOf(app).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("app.altatra.files", uri.authority)
        // Reading through the content resolver checks that the provider serves the file behind the
        // URI.
        val shared = app.contentResolver.openInputStream(uri)!!.reader().readText()
        assertEquals(report.getString("id"), JSONObject(shared).getString("id"))
    }

    @Test
    fun uncaughtExceptionLeavesACrashReport() {
        val handed = mutableListOf<Throwable>()
        val before = Thread.getDefaultUncaughtExceptionHandler()
        // The handler hands the crash on to the one installed before it, here a recorder.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> handed += e }
        try {
            // Calling onCreate again installs the app's handler on top of the recorder.
            app.onCreate()
            val crash = IllegalStateException("boom")
            // Calls the handler directly, so no thread actually dies.
            Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), crash)
            assertSame(crash, handed.single())
        } finally { Thread.setDefaultUncaughtExceptionHandler(before) }
        val report = BetaAgent.reports(app).single()
        assertEquals("Crash", report.getString("type"))
        assertEquals(IllegalStateException::class.java.name, report.getJSONArray("stack").getString(0))
    }

    @Test
    fun theTwentyFirstReportDropsTheOldest() {
        // Fills the store to its 20-report limit.
        repeat(20) { BetaAgent.manual(app, "Report $it", "", "", "") }
        // Distinct times, oldest first, as reports written over days would have.
        File(app.noBackupFilesDir, "beta-reports").listFiles()!!
            .sortedBy { JSONObject(it.readText()).getString("title").removePrefix("Report ").toInt() }
            .forEachIndexed { i, f -> f.setLastModified(System.currentTimeMillis() - (20 - i) * 60_000L) }
        // The 21st report should push out Report 0, the oldest.
        BetaAgent.manual(app, "Report 20", "", "", "")
        val titles = BetaAgent.reports(app).map { it.getString("title") }
        assertEquals(20, titles.size)
        // Comparing as sets ignores listing order and confirms that only Report 0 is gone.
        assertEquals((1..20).map { "Report $it" }.toSet(), titles.toSet())
    }
}
