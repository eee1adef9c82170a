/*
 * Robolectric tests of the app updater: the update center checking against a local HTTPS
 * UpdateServer that serves files from a temporary folder, UpdateTrust refusing wrong keys,
 * oversized envelopes, bad signatures and URLs off its origin, a resumed download that is thrown
 * away on a hash mismatch, persisted update choices, the install guard, and the install result
 * receiver. Tests that start the server stop it and delete the folder in finally blocks so the
 * port and files are freed even when a check fails.
 */
package app.altatra.updates

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Looper
import android.util.Base64
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import app.altatra.withComponentActivity
import app.altatra.beta.BetaAgent
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.nio.file.Files
import java.security.KeyPairGenerator
import java.security.Signature
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import updateserver.UpdateServer

@RunWith(RobolectricTestRunner::class)
class UpdatesTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val compose = createComposeRule()

    @get:Rule
    val rules: RuleChain = withComponentActivity(compose)
    /**
     * Its URL points at updates/cyrink/releases/cyrink-42.apk under the served folder, where the
     * download test writes a 1000-byte file; the timestamp argument is one hour after now, in
     * epoch seconds.
     */
    private val release = AppRelease(42, "1.3.0", "${UpdateTrust.ORIGIN}releases/cyrink-42.apk", 1000, "0".repeat(64),
        UpdateTrust.CERT, mapOf("en" to "Notes"), System.currentTimeMillis() / 1000 + 3600, 42, 26)

    // The stand-in listens on port 443, which another test run on this machine may hold for a moment.
    private fun server(folder: File): HttpsServer {
        // Tries every half second for up to 60 seconds, swallowing each failed start; the last
        // attempt runs outside runCatching so its error reaches the test.
        repeat(120) { runCatching { return UpdateServer.start(folder) }; Thread.sleep(500) }
        return UpdateServer.start(folder)
    }

    // The indeterminate progress bar never lets the compose rule idle, so the main looper is run here.
    private fun AppUpdateModel.await() {
        // Returns after 30 seconds even if still busy, leaving the assertions that follow to fail.
        val end = System.currentTimeMillis() + 30_000
        // Idling the main looper each round lets work posted to the main thread run while the
        // model is busy.
        while (busy && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
    }

    @Test
    fun checkFromTheUpdateCenterReachesTheStandInAndEndsUnverified() {
        val folder = Files.createTempDirectory("update-server").toFile()
        val server = server(folder)
        // open is set before the content is shown, so the first composition triggers a check.
        val model = AppUpdateModel(app).apply { open = true }
        try {
            // Opening the center checks at once. No manifest yet: the stand-in answers 404, which
            // reads as an unreachable service.
            compose.setContent { UpdateCenter(model) }
            model.await()
            compose.onNodeWithText("Cannot reach the update service. Check your connection and retry.").assertExists()
            // Serves the manifest only now, so the retry below reads a real envelope instead of a
            // 404.
            File("stubs/update-server/files").copyRecursively(folder)
            compose.onNodeWithText("Check for updates").performClick()
            model.await()
        } finally { server.stop(0); folder.deleteRecursively() }
        // Checked after the server stops: the final state is an error, with the message for
        // unverifiable information.
        assertTrue(model.error)
        compose.onNodeWithText("Update information could not be verified. Check the device date and time, then retry.").assertExists()
    }

    @Test
    fun decodeRefusesAnotherKeyAnOversizedEnvelopeAndABadSignature() {
        // now defaults to 0; only the signature case passes a real publish time.
        fun refused(raw: String, now: Long = 0) = assertThrows(IllegalArgumentException::class.java) {
            UpdateTrust.decode(raw.toByteArray(), "beta", 1, now = now)
        }
        refused("""{"keyId":"another"}""")
        // Keeps the key id but pads the envelope with 65,536 spaces, so size is the reason for
        // refusal.
        refused("""{"keyId":"cyrink-pilot-2026"}""" + " ".repeat(65536))
        // The stand-in's manifest, signed by a key other than the pinned one.
        val envelope = JSONObject(File("stubs/update-server/files/updates/cyrink/beta/latest.json").readText())
        val payload = Base64.decode(envelope.getString("payload"), Base64.NO_WRAP)
        // Re-signs the same payload with a freshly generated 256-bit EC key, so the payload is
        // unchanged and only the signer differs.
        val signature = Signature.getInstance("SHA256withECDSA").run {
            initSign(KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair().private)
            update(payload)
            sign()
        }
        envelope.put("signature", Base64.encodeToString(signature, Base64.NO_WRAP))
        // Setting now to the payload's publishedAt keeps the time from being why decode refuses.
        refused(envelope.toString(), now = JSONObject(String(payload)).getLong("publishedAt"))
    }

    @Test
    fun urlRefusesAnotherHostPortQueryOrPath() {
        // The accepted form: origin plus the beta channel path; the list varies one part of it
        // each.
        UpdateTrust.url("${UpdateTrust.ORIGIN}beta/latest.json")
        listOf(
            "https://updates.example/updates/cyrink/beta/latest.json",
            "https://downloads.example:8443/updates/cyrink/beta/latest.json",
            "${UpdateTrust.ORIGIN}beta/latest.json?channel=stable",
            "${UpdateTrust.ORIGIN}nightly/latest.json",
        ).forEach { assertThrows(it, IllegalArgumentException::class.java) { UpdateTrust.url(it) } }
    }

    @Test
    fun downloadResumesWithRangeThenRefusesAnotherHash() {
        val folder = Files.createTempDirectory("update-server").toFile()
        // 1000 bytes counting 0 to 255 and wrapping around.
        val apk = ByteArray(1000) { it.toByte() }
        File(folder, "updates/cyrink/releases").mkdirs()
        File(folder, "updates/cyrink/releases/cyrink-42.apk").writeBytes(apk)
        // The partial file name joins the version with the first 16 characters of the release
        // hash.
        val part = File(app.cacheDir, "updates/cyrink-42-${release.sha.take(16)}.part")
        part.parentFile!!.mkdirs()
        // With 400 of 1000 bytes already present, the download resumes from there, so the first
        // progress report is 40 percent.
        part.writeBytes(apk.copyOf(400))
        val progress = mutableListOf<Int>()
        val server = server(folder)
        try {
            assertThrows(IllegalArgumentException::class.java) {
                runBlocking { UpdateClient.download(app, release) { progress += it } }
            }
        } finally { server.stop(0); folder.deleteRecursively() }
        // Progress still reaches 100 before the hash check refuses the file.
        assertEquals(listOf(40, 100), listOf(progress.first(), progress.last()))
        // A refused download leaves neither the partial file nor a cached copy behind.
        assertFalse(part.exists())
        assertFalse(UpdateClient.cached(app, release).exists())
    }

    @Test
    fun choicesPersist() {
        AppUpdateModel(app).apply { chooseChannel("stable"); setWifi(false); setAutomatic(false) }
        // A fresh model reads the choices back, so they were stored rather than kept in memory.
        val again = AppUpdateModel(app)
        assertEquals("stable", again.channel)
        assertFalse(again.wifiOnly)
        assertFalse(again.autoCheck)
    }

    @Test
    fun installRefusesWhileTheGalleryIsNotShowing() {
        val model = AppUpdateModel(app)
        // A release and a ready file as a verified download leaves them.
        AppUpdateModel::class.java.getDeclaredMethod("setRelease", AppRelease::class.java)
            .apply { isAccessible = true }.invoke(model, release)
        AppUpdateModel::class.java.getDeclaredMethod("setReady", File::class.java)
            .apply { isAccessible = true }.invoke(model, UpdateClient.cached(app, release))
        model.galleryReady = false
        model.install(app)
        assertEquals("Save your drawing and return to the gallery before installing.", model.status)
        // The refusal leaves nothing running: the model is not busy and no install is being
        // committed.
        assertFalse(model.busy || InstallState.committing)
    }

    @Test
    fun installResultIsStoredShownAndReported() {
        // The receiver must not be exported.
        assertFalse(app.packageManager.getReceiverInfo(ComponentName(app, UpdateInstallReceiver::class.java), 0).exported)
        // Set first so the receiver is seen to clear it.
        InstallState.committing = true
        UpdateInstallReceiver().onReceive(app, Intent("app.altatra.UPDATE_RESULT")
            .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_STORAGE))
        assertFalse(InstallState.committing)
        assertEquals("Not enough storage. Free space and retry the update.", InstallState.message)
        val prefs = app.getSharedPreferences("cyrink-updater", Context.MODE_PRIVATE)
        assertEquals(PackageInstaller.STATUS_FAILURE_STORAGE, prefs.getInt("install-status", -1))
        // The same status is stored in preferences and sent in one BetaAgent report.
        assertEquals(PackageInstaller.STATUS_FAILURE_STORAGE, BetaAgent.reports(app).single().getInt("installStatus"))
        // Clears the shared message so later tests do not start with it set.
        InstallState.message = null
    }
}
