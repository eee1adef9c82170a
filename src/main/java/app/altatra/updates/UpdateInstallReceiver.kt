package app.altatra.updates

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import app.altatra.beta.BetaAgent

/**
 * Receives PackageInstaller's result for the session that UpdateInstaller committed (action
 * "app.altatra.UPDATE_RESULT"). A pending user action hands Android's confirmation screen to the
 * update center; a final status ends the install, is stored for the next start and, when it is a
 * failure, is recorded as a beta report.
 */
class UpdateInstallReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // An intent with no status counts as a failure, so it still ends the install.
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            // Nothing is stored here: the session stays open and only Android's confirmation
            // screen is kept.
            @Suppress("DEPRECATION")
            InstallState.confirmation = intent.getParcelableExtra(Intent.EXTRA_INTENT)
            return
        }
        val message = InstallOutcome.message(status)
        context.getSharedPreferences("cyrink-updater", Context.MODE_PRIVATE).edit()
            .putInt("install-status", status)
            .putString("install-result", message)
            .remove("install-session")
            .apply()
        InstallState.confirmation = null
        InstallState.committing = false
        InstallState.message = message
        // Called for every final status, success included.
        BetaAgent.installFailure(context, status)
    }
}
