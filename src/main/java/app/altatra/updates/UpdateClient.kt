/*
 * Fetches a release channel's manifest and downloads release APKs into the app cache, using HTTPS
 * connections built by one helper. download first reuses a cached APK if it still verifies.
 * Otherwise it prunes old files and checks free space. It then fetches into a ".part" file named
 * with the version code and a hash prefix, verifies that file and renames it to the final APK
 * name.
 */
package app.altatra.updates

import android.content.Context
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

object UpdateClient {
    private const val MANIFEST_LIMIT = 64 * 1024

    // Free space kept on top of the remaining download size.
    private const val UPDATE_STORAGE_MARGIN = 10L * 1024 * 1024

    /**
     * Redirects are not followed and the body is requested uncompressed, so the stream read is the
     * raw body.
     */
    private fun connection(address: String): HttpsURLConnection {
        val connection = UpdateTrust.url(address).openConnection() as HttpsURLConnection
        connection.instanceFollowRedirects = false
        connection.connectTimeout = 15_000
        connection.readTimeout = 30_000
        connection.setRequestProperty("Accept-Encoding", "identity")
        connection.setRequestProperty("Cache-Control", "no-cache")
        return connection
    }

    suspend fun manifest(channel: String): ByteArray {
        val connection = connection("${UpdateTrust.ORIGIN}$channel/latest.json")
        try {
            if (connection.responseCode != HttpURLConnection.HTTP_OK) throw IOException("Update service unavailable")
            // An unknown length reads as -1 and passes this check; the loop below still caps the
            // body at 64 KiB.
            require(connection.contentLengthLong <= MANIFEST_LIMIT)
            return connection.inputStream.use { input ->
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(4096)
                while (true) {
                    // Checked before each chunk, so a cancelled coroutine stops reading partway
                    // through the body.
                    currentCoroutineContext().ensureActive()
                    val read = input.read(buffer)
                    if (read < 0) break
                    require(output.size() + read <= MANIFEST_LIMIT)
                    output.write(buffer, 0, read)
                }
                output.toByteArray()
            }
        } finally {
            connection.disconnect()
        }
    }

    fun cached(context: Context, release: AppRelease): File =
        File(context.cacheDir, "updates/cyrink-${release.code}.apk")

    suspend fun download(
        context: Context,
        release: AppRelease,
        progress: (Int) -> Unit,
    ): File {
        val directory = File(context.cacheDir, "updates").apply { mkdirs() }
        val verified = cached(context, release)
        if (verified.exists()) {
            // A cached file that passes verification is returned at 100 percent; one that fails is
            // deleted and downloaded again.
            runCatching { UpdateTrust.verifyApk(context, verified, release) }.onSuccess {
                progress(100)
                return verified
            }.onFailure {
                verified.delete()
            }
        }
        // The first 16 hash characters in the name tie the partial to both the code and the hash.
        // A partial for another hash has a different name and is pruned below.
        val partial = File(directory, "cyrink-${release.code}-${release.sha.take(16)}.part")
        // Removes stale partial downloads and other cached APKs.
        directory.listFiles()
            ?.filter {
                it.isFile &&
                    it != partial &&
                    it != verified &&
                    (it.name.endsWith(".part") || it.name.matches(Regex("""cyrink-[0-9]+\.apk""")))
            }
            ?.forEach { it.delete() }
        // Counts only the bytes still to fetch. With 50 MiB total and 20 MiB already in the
        // partial, more than 40 MiB plus the 10 MiB margin must be free.
        check(directory.usableSpace > release.bytes - partial.length() + UPDATE_STORAGE_MARGIN) {
            "Not enough storage"
        }
        UpdateTransfer.fetch(partial, release.bytes, { offset ->
            connection(release.url).also {
                // A non-zero offset requests the body from that byte to the end.
                if (offset > 0L) it.setRequestProperty("Range", "bytes=$offset-")
            }
        }, progress)
        currentCoroutineContext().ensureActive()
        try {
            UpdateTrust.verifyApk(context, partial, release)
        } catch (error: Exception) {
            // A partial that fails verification is removed, so its bytes are not reused on the
            // next attempt.
            partial.delete()
            throw error
        }
        // The verified name is only produced here, after verification succeeds.
        check(partial.renameTo(verified)) { "Could not save update" }
        return verified
    }
}
