/*
 * Hands a verified APK to the platform installer as a full-install session for this app's own
 * package. The session id is saved in private preferences before the write. The bytes are hashed
 * while they are streamed into the session, and the hash is compared to the release hash. The
 * commit's outcome arrives as a broadcast to UpdateInstallReceiver. Any failure abandons the
 * session and clears the saved id.
 */
package app.altatra.updates

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import java.io.File
import java.security.MessageDigest

object UpdateInstaller {
    fun prepare(context: Context, file: File, release: AppRelease) {
        UpdateTrust.verifyApk(context, file, release)
        val installer = context.packageManager.packageInstaller
        val session = installer.createSession(
            PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
                setAppPackageName(context.packageName)
                setSize(release.bytes)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // On Android 12 and later, the user must confirm the install.
                    setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_REQUIRED)
                }
            },
        )
        context.getSharedPreferences("cyrink-updater", Context.MODE_PRIVATE)
            .edit()
            .putInt("install-session", session)
            .apply()
        try {
            installer.openSession(session).use { write ->
                val digest = MessageDigest.getInstance("SHA-256")
                write.openWrite("base.apk", 0, release.bytes).use { output ->
                    file.inputStream().use { input ->
                        val buffer = ByteArray(65536)
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            output.write(buffer, 0, read)
                            // Hashing the bytes actually written checks that the file did not
                            // change after the verifyApk call above.
                            digest.update(buffer, 0, read)
                        }
                    }
                    write.fsync(output)
                }
                // Each byte becomes two lowercase hex digits, so release.sha must be lowercase hex
                // to match.
                check(digest.digest().joinToString("") { "%02x".format(it) } == release.sha) {
                    "Check failed."
                }
                val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        // Mutable so the installer can add its status extras to the broadcast.
                        PendingIntent.FLAG_MUTABLE
                    } else {
                        0
                    }
                val receiver = Intent(context, UpdateInstallReceiver::class.java)
                    .setAction("app.altatra.UPDATE_RESULT")
                write.commit(
                    PendingIntent.getBroadcast(
                        context,
                        session,
                        receiver,
                        flags,
                    ).intentSender,
                )
            }
        } catch (error: Exception) {
            // Leaves no half-written session behind. The exception is then rethrown to the caller.
            installer.abandonSession(session)
            context.getSharedPreferences("cyrink-updater", Context.MODE_PRIVATE)
                .edit()
                .remove("install-session")
                .apply()
            throw error
        }
    }
}
