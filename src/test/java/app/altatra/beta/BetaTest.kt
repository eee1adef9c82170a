package app.altatra.beta

import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BetaTest {
    private val app: CyrinkApplication = ApplicationProvider.getApplicationContext()

    @Test
    fun uncaughtExceptionLeavesACrashReport() {
        val handed = mutableListOf<Throwable>()
        val before = Thread.getDefaultUncaughtExceptionHandler()
        // The handler hands the crash on to the one installed before it, here a recorder.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> handed += e }
        try {
            app.onCreate()
            val crash = IllegalStateException("boom")
            Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), crash)
            assertSame(crash, handed.single())
        } finally { Thread.setDefaultUncaughtExceptionHandler(before) }
        val report = BetaAgent.reports(app).single()
        assertEquals("Crash", report.getString("type"))
        assertEquals(IllegalStateException::class.java.name, report.getJSONArray("stack").getString(0))
    }

    @Test
    fun theTwentyFirstReportDropsTheOldest() {
        repeat(20) { BetaAgent.manual(app, "Report $it", "", "", "") }
        // Distinct times, oldest first, as reports written over days would have.
        File(app.noBackupFilesDir, "beta-reports").listFiles()!!
            .sortedBy { JSONObject(it.readText()).getString("title").removePrefix("Report ").toInt() }
            .forEachIndexed { i, f -> f.setLastModified(System.currentTimeMillis() - (20 - i) * 60_000L) }
        BetaAgent.manual(app, "Report 20", "", "", "")
        val titles = BetaAgent.reports(app).map { it.getString("title") }
        assertEquals(20, titles.size)
        assertEquals((1..20).map { "Report $it" }.toSet(), titles.toSet())
    }
}
