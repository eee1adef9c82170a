/*
 * Imports a picked audio file. It reads the file's display name off the main thread, strips the
 * extension to make a title, and passes the uri and title to the view model. The result becomes a
 * message in errorState, or null on success, and loadingState is cleared even if the import
 * throws.
 */
package app.altatra.canvas

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun importPickedMusic(
    vm: CanvasViewModel,
    uri: Uri,
    context: Context,
    errorState: MutableState<String?>,
    loadingState: MutableState<Boolean>,
) {
    try {
        val name = withContext(Dispatchers.IO) {
            // A failed query or an empty cursor gives null, so the name falls back to "Music"
            // instead of failing the import.
            runCatching {
                context.contentResolver.query(
                    uri,
                    arrayOf(OpenableColumns.DISPLAY_NAME),
                    null, null, null,
                )?.use { c -> if (c.moveToFirst()) c.getString(0) else null }
            }.getOrNull()
        } ?: "Music"
        // Only the last extension is dropped, so "song.live.mp3" becomes "song.live". A name with
        // no dot is kept whole.
        val title = name.substringBeforeLast('.')
        val error = when (vm.importMusic(uri, title)) {
            CanvasViewModel.ImportResult.Ok -> null
            CanvasViewModel.ImportResult.Unreadable ->
                "Couldn't read that file. Try an MP3 or M4A saved on your phone."
            CanvasViewModel.ImportResult.StorageFailed ->
                "Couldn't store the music (phone storage may be full). " +
                    "Your old track is unchanged."
        }
        errorState.value = error
    } finally {
        loadingState.value = false
    }
}
