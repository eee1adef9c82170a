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

/**
 * Writes the scene's frame sequence into a zip export and returns a content URI for the finished
 * file. [target] always holds the current export file.
 */
internal suspend fun exportSequenceUri(
    context: Context,
    target: Ref.ObjectRef<File?>,
    scene: MotionScene,
    scope: CoroutineScope,
    progress: MutableFloatState,
): Uri {
    // The in-progress file is recorded before writing, so if sequencing throws or is cancelled,
    // target still points at the partial file.
    val export = MotionExportFiles.start(context, "zip")
        .also { target.element = it }
    // Captured here so the ensureActive callback checks cancellation of this export's coroutine,
    // whatever thread calls it.
    val coroutineContext = currentCoroutineContext()
    MotionVideo.sequence(
        out = export,
        scene = scene,
        checkActive = { coroutineContext.ensureActive() },
        progress = { fraction ->
            scope.launch { MotionExportSequenceProgress(fraction, progress)() }
        },
    )
    val finished = MotionExportFiles.finish(export)
    // Only reached after finish succeeds, so target switches to the finished file last.
    target.element = finished
    // The authority must match a FileProvider declared in the manifest, or getUriForFile throws.
    return FileProvider.getUriForFile(context, "${context.packageName}.files", finished)
}
