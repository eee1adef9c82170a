/*
 * Drives an in-app update flow as Compose-observable state: check() fetches and decodes a channel
 * manifest into release, download() fetches that release into ready, and install() hands the file
 * to UpdateInstaller. Each step runs in one coroutine held in job, sets busy while running, and
 * maps failures to a user-facing status. Settings, the last check time and per-channel sequence
 * and floor values persist in shared preferences. The shared InstallState flags block new work
 * while an installation is committing or awaiting confirmation, so install() needs ready and
 * release, which only an earlier check or download fills.
 */
package app.altatra.updates

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AppUpdateModel(app: Application) : AndroidViewModel(app) {
    private val prefs = app.getSharedPreferences("cyrink-updater", Context.MODE_PRIVATE)
    var open by mutableStateOf(false)
    var autoCheck by mutableStateOf(prefs.getBoolean("auto", true)); private set
    var wifiOnly by mutableStateOf(prefs.getBoolean("wifi", true)); private set
    /**
     * Any stored value other than "beta" or "stable" falls back to "beta".
     */
    var channel by mutableStateOf(
        prefs.getString("channel", "beta")!!.takeIf { it in listOf("beta", "stable") }
            ?: "beta",
    ); private set
    var status by mutableStateOf("Check for updates"); private set
    var busy by mutableStateOf(false); private set
    var verifying by mutableStateOf(false); private set
    var error by mutableStateOf(false); private set
    /**
     * -1 means no progress to show; a download sets it to 0 and then reports values up to 100, and
     * every finally block resets it to -1.
     */
    var progress by mutableIntStateOf(-1); private set
    var release by mutableStateOf<AppRelease?>(null); private set
    var ready by mutableStateOf<File?>(null); private set
    /**
     * Only the most recently launched coroutine is kept, and cancel() cancels only that one.
     */
    private var job: Job? = null
    /**
     * Set from outside this class; install() refuses to proceed while it is false.
     */
    var galleryReady = false
    val installedName: String
        get() = getApplication<Application>().packageManager
            .getPackageInfo("app.altatra", 0).versionName.orEmpty()
    val installedCode: Long
        get() = with(getApplication<Application>()) {
            val info = packageManager.getPackageInfo("app.altatra", 0)
            // longVersionCode exists from API 28; older releases only expose the deprecated int
            // versionCode.
            if (Build.VERSION.SDK_INT >= 28) info.longVersionCode else @Suppress("DEPRECATION") info.versionCode.toLong()
        }
    fun automaticCheck() {
        // 86_400_000 ms is 24 hours, so with "last" at T the next automatic check runs only after
        // T plus 24 h; "last" is written only after a successful check.
        if (autoCheck && System.currentTimeMillis() - prefs.getLong("last", 0) > 86_400_000) check()
    }
    fun setAutomatic(v: Boolean) { autoCheck = v; prefs.edit().putBoolean("auto", v).apply() }
    fun setWifi(v: Boolean) { wifiOnly = v; prefs.edit().putBoolean("wifi", v).apply() }
    /**
     * Leaves the stored install result untouched while an installation is committing or waiting
     * for confirmation.
     */
    private fun clearCompletedInstall() {
        if (InstallState.committing || InstallState.confirmation != null) return
        InstallState.message = null
        prefs.edit().remove("install-status").remove("install-result").apply()
    }
    /**
     * Values outside the two channels are ignored, and the change is refused while work or an
     * installation is in progress.
     */
    fun chooseChannel(v: String) {
        if (busy || InstallState.committing || v !in listOf("beta", "stable")) return
        clearCompletedInstall()
        channel = v
        prefs.edit().putString("channel", v).apply()
        // Clearing release and ready keeps a file found on the previous channel from being
        // installed after the switch.
        release = null
        ready = null
        error = false
        status = "Check for updates"
    }
    fun check() {
        if (busy || InstallState.committing || InstallState.confirmation != null) return
        clearCompletedInstall()
        busy = true; error = false; status = "Checking securely…"
        // Captured before launching so the request, the decode and the preference keys all use the
        // same channel.
        val expectedChannel = channel
        job = viewModelScope.launch {
            try {
                val found = withContext(Dispatchers.IO) {
                    val manifest = UpdateClient.manifest(expectedChannel)
                    // Gets the sequence and floor stored by the last successful check on this
                    // channel; both default to 0 on the first check.
                    UpdateTrust.decode(
                        manifest,
                        expectedChannel,
                        installedCode,
                        prefs.getLong("floor-$expectedChannel", 0),
                        prefs.getLong("sequence-$expectedChannel", 0),
                    )
                }
                // Reached only when decode returned without throwing; the decoded code becomes the
                // channel's new floor.
                prefs.edit()
                    .putLong("sequence-$expectedChannel", found.sequence)
                    .putLong("floor-$expectedChannel", found.code)
                    .putLong("last", System.currentTimeMillis())
                    .apply()
                // For example, found.code 42 with installed 40 gives a release; 40 or lower gives
                // null.
                release = found.takeIf { it.code > installedCode }
                // A cached file is reused only if it exists and verifyApk does not throw;
                // otherwise ready stays null and a download is needed.
                ready = release?.let { r -> withContext(Dispatchers.IO) { UpdateClient.cached(getApplication(), r).takeIf { it.exists() && runCatching { UpdateTrust.verifyApk(getApplication(), it, r) }.isSuccess } } }
                status = when {
                    ready != null -> "Ready to install"
                    release != null -> "Update available"
                    found.code < installedCode -> "You have a newer version than this channel"
                    else -> "You’re up to date"
                }
            } catch (e: CancellationException) { status = "Cancelled"; throw e }
            catch (e: Exception) {
                error = true
                // Network failures get a connection message; any other exception, including a
                // rejected manifest, gets the verification message.
                status = if (e is IOException) "Cannot reach the update service. Check your connection and retry."
                else "Update information could not be verified. Check the device date and time, then retry."
            } finally { busy = false; progress = -1; verifying = false }
        }
    }
    fun download() {
        val r = release ?: return; if (busy || InstallState.committing || InstallState.confirmation != null) return; clearCompletedInstall(); error = false
        val app = getApplication<Application>()
        // Blocks the download on a metered active network only while wifiOnly is on.
        if (wifiOnly && app.getSystemService(ConnectivityManager::class.java)!!.isActiveNetworkMetered) {
            status = "Download paused on a metered connection. Connect to Wi-Fi or turn off Wi-Fi only."; return
        }
        busy = true; progress = 0; status = "Downloading update…"
        job = viewModelScope.launch {
            try {
                ready = withContext(Dispatchers.IO) {
                    // The callback may run on the IO thread, so each value is posted to
                    // viewModelScope before touching the Compose state; at 100 the status switches
                    // to verifying.
                    UpdateClient.download(app, r) { value ->
                        viewModelScope.launch {
                            progress = value
                            if (value == 100) {
                                verifying = true
                                status = "Verifying the downloaded app…"
                            }
                        }
                    }
                }
                status = "Ready to install"
            } catch (e: CancellationException) { status = "Cancelled"; throw e }
            catch (e: Exception) {
                error = true
                // IOException keeps the partial download; the storage case is detected only by the
                // exact exception message.
                status = if (e is IOException) "Download interrupted. Tap Resume download to continue."
                else if (e.message == "Not enough storage") "Not enough storage. Free space and retry the update."
                else "The downloaded app could not be verified. Retry to get a fresh copy."
            } finally { busy = false; progress = -1; verifying = false }
        }
    }
    fun cancel() { job?.cancel() }
    /**
     * Abandons any recorded installer session, then clears the shared flags so install() can run
     * again.
     */
    fun retryInstall() {
        val app = getApplication<Application>()
        val session = prefs.getInt("install-session", -1)
        if (session >= 0) runCatching { app.packageManager.packageInstaller.abandonSession(session) }
        prefs.edit().remove("install-session").apply()
        InstallState.confirmation = null; InstallState.committing = false; InstallState.message = null
        status = "Ready to install"
    }
    fun install(context: Context) {
        val file = ready ?: return; val expected = release ?: return
        if (busy || InstallState.committing) return
        if (!galleryReady) { status = "Save your drawing and return to the gallery before installing."; return }
        // Without permission to install packages, opens the system screen for this package and
        // stops; the user must tap install again afterwards.
        if (!context.packageManager.canRequestPackageInstalls()) {
            status = "Allow updates from Cyrink in Android settings, then return here and tap Install update."
            runCatching { context.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}"))) }
                .onFailure { status = "Open Android settings to allow updates from Cyrink." }
            return
        }
        error = false
        busy = true; status = "Verifying before installation…"
        job = viewModelScope.launch {
            try {
            // Set before prepare() so other actions stay blocked; only a failure here clears it,
            // so after success it stays set until retryInstall() or other code clears it.
            InstallState.committing = true
            InstallState.message = null
            withContext(Dispatchers.IO) { UpdateInstaller.prepare(context, file, expected) }
                status = "Android will ask you to confirm the installation."
            } catch (e: Exception) {
                InstallState.committing = false
                error = true
                status = "Could not open the verified update. Retry installation."
            } finally { busy = false }
        }
    }
}
