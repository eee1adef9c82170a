/*
 * Decodes audio from the URI, checking the job for cancellation during the decode, and saves it
 * under the key. It fails with "Unreadable audio" if decoding returns null.
 */
package app.altatra.motion

import android.net.Uri

import app.altatra.export.AudioCodec

import kotlinx.coroutines.ensureActive

import kotlin.coroutines.CoroutineContext

internal fun MotionViewModel.importAudioTrack(
    uri: Uri,
    key: String,
    job: CoroutineContext,
) {
    store.saveAudio(
        key,
        AudioCodec.decode(getApplication<android.app.Application>(), uri) { job.ensureActive() }
            ?: error("Unreadable audio"),
    )
}
