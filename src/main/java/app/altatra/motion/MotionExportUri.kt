/*
 * Encodes a motion scene into a temporary GIF or MP4 file and publishes encoder progress to a
 * shared Compose float state. It then finishes the file into its saved location and returns a
 * FileProvider content URI for it. fileRef holds the temporary file while encoding runs and the
 * saved file afterwards.
 */
package app.altatra.motion

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableFloatState
import androidx.core.content.FileProvider

import app.altatra.engine.MotionScene

import java.io.File

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

internal class MotionExportUri(
    private val context: Context,
    private val gif: Boolean,
    private val fileRef: Ref.ObjectRef<File?>,
    private val scene: MotionScene,
    private val vm: MotionViewModel,
    private val scope: CoroutineScope,
    private val progress: MutableFloatState,
) {
    suspend operator fun invoke(): Uri {
        val tmp = MotionExportFiles.start(context, if (gif) "gif" else "mp4")
        fileRef.element = tmp
        // Passed to the encoders so they stop once this coroutine is cancelled.
        val jobContext = currentCoroutineContext()
        if (!gif) {
            val samples = vm.audioSamples(scene)
            // Only the MP4 path fetches audio samples. Each progress value is written from a
            // coroutine launched on scope rather than directly inside the encoder callback.
            MotionVideo.export(tmp, scene, samples, jobContext::ensureActive, { p -> scope.launch { progress.floatValue = p } })
        } else {
            MotionVideo.gif(tmp, scene, jobContext::ensureActive) { p -> scope.launch { progress.floatValue = p } }
        }
        val saved = MotionExportFiles.finish(tmp)
        fileRef.element = saved
        // This authority must match the FileProvider declared for the app, or getUriForFile
        // throws.
        return FileProvider.getUriForFile(context, "${context.packageName}.files", saved)
    }
}
