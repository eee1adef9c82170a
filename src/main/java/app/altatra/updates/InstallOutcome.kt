/*
 * Translates an Android PackageInstaller status code into a sentence for the user, giving success,
 * incompatibility, signature conflict, invalid APK, storage, cancellation and blocking each their
 * own advice.
 */
package app.altatra.updates

import android.content.pm.PackageInstaller

object InstallOutcome {
    /**
     * Stateless lookup: any code not matched by a branch, including unlisted PackageInstaller
     * statuses, returns the generic retry sentence instead of throwing.
     */
    fun message(code: Int): String = when (code) {
        PackageInstaller.STATUS_SUCCESS -> "Update installed"
        PackageInstaller.STATUS_FAILURE_INCOMPATIBLE -> "This update is not compatible with this Android version or device."
        PackageInstaller.STATUS_FAILURE_CONFLICT -> "The installed app has a conflicting signature or package. Do not uninstall: save your drawings and contact support."
        PackageInstaller.STATUS_FAILURE_INVALID -> "Android rejected the APK as invalid. Download a fresh verified copy."
        PackageInstaller.STATUS_FAILURE_STORAGE -> "Not enough storage. Free space and retry the update."
        PackageInstaller.STATUS_FAILURE_ABORTED -> "Installation cancelled. Your drawings are unchanged."
        PackageInstaller.STATUS_FAILURE_BLOCKED -> "Android blocked installation. Check the system warning; Play Protect or a device policy may require review."
        else -> "Android could not install this update. You can try again."
    }
}
