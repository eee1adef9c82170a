/*
 * Downloads a file into a partial file over up to three HTTP attempts, resuming from the bytes
 * already on disk when the server returns a matching range. The connection factory receives the
 * current offset, and the progress callback receives a whole percentage. I/O failures are retried
 * after a growing pause, while range or size mismatches delete the partial file and fail at once.
 */
package app.altatra.updates

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive

/** Resumes interrupted downloads and verifies their exact file size. */
internal object UpdateTransfer {
    suspend fun fetch(
        part: File,
        bytes: Long,
        connect: (Long) -> HttpURLConnection,
        progress: (Int) -> Unit,
    ) {
        // A partial file larger than the expected size cannot be repaired by appending.
        if (part.length() > bytes) part.delete()
        var lastError: IOException? = null
        repeat(3) { attempt ->
            coroutineContext.ensureActive()
            val existing = part.length()
            // An already complete file returns without connecting, which also avoids dividing by a
            // zero size below.
            if (existing == bytes) return
            var connection: HttpURLConnection? = null
            try {
                connection = connect(existing)
                val status = connection.responseCode
                // A 200 answer restarts from zero, because the output stream below then overwrites
                // the partial file instead of appending.
                val resumed = status == HttpURLConnection.HTTP_PARTIAL && existing > 0L
                if (status != HttpURLConnection.HTTP_OK && !resumed) throw IOException("HTTP $status")
                val offset = if (resumed) existing else 0L
                if (resumed) {
                    // For example, 1000 expected bytes with 400 on disk require exactly "bytes
                    // 400-999/1000".
                    val expectedRange = "bytes $existing-${bytes - 1}/$bytes"
                    if (connection.getHeaderField("Content-Range") != expectedRange) {
                        throw IllegalStateException("Invalid download range")
                    }
                }
                val remaining = connection.contentLengthLong
                // A length of -1 means unknown and is accepted, since the read loop counts the
                // bytes anyway.
                if (remaining != -1L && remaining != bytes - offset) {
                    throw IllegalStateException("Invalid download size")
                }

                var written = offset
                var lastPercent = -1
                // Reports the starting percentage, so 400 of 1000 bytes already on disk shows 40.
                progress((written * 100 / bytes).toInt())
                connection.inputStream.use { input ->
                    FileOutputStream(part, /* append = */ resumed).use { output ->
                        val buffer = ByteArray(64 * 1024)
                        while (true) {
                            coroutineContext.ensureActive()
                            val read = input.read(buffer)
                            if (read < 0) break
                            written += read
                            if (written > bytes) throw IllegalStateException("Oversized download")
                            output.write(buffer, 0, read)
                            val percent = (written * 100 / bytes).toInt()
                            if (percent != lastPercent) {
                                lastPercent = percent
                                progress(percent)
                            }
                        }
                        // Flushes the written data to the device before checking that the file is
                        // complete.
                        output.fd.sync()
                        if (written != bytes) throw IOException("Interrupted download")
                    }
                }
                return
            } catch (error: CancellationException) {
                throw error
            } catch (error: IOException) {
                lastError = error
            } catch (error: IllegalStateException) {
                // A corrupt or mismatched file cannot be resumed, so it is removed and the error
                // skips the remaining attempts.
                part.delete()
                throw error
            } finally {
                connection?.disconnect()
            }
            // Waits 500 ms after the first failure and 1000 ms after the second, with no wait
            // after the last.
            if (attempt < 2) delay(500L * (attempt + 1))
        }
        throw lastError ?: IOException("Download interrupted")
    }
}
