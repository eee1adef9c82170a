package app.altatra.canvas

import android.app.Application
import android.graphics.Bitmap
import android.net.Uri
import androidx.core.content.FileProvider
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.altatra.DebugFaults
import app.altatra.doc.Mark
import app.altatra.engine.ExportFile
import app.altatra.engine.Sfx
import app.altatra.export.TimelapseExporter
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CanvasViewModel(
    application: Application,
) : AndroidViewModel(application) {

    private var edits = 0L
    /**
     * Volatile, so a write recorded off the main thread is seen by the pending-edits checks.
     */
    @Volatile
    private var written = 0L
    private var backgrounded = false
    private var saveJob: Job? = null

    /** Starts another save attempt. */
    fun retrySave() { viewModelScope.launch { saveNow() } }

    /** Leaving the editor or the app: write what's pending, stop writing. */
    fun flush() {
        cancelSingleDrags()
        // Set before writing so that nothing starts a new save after leaving.
        backgrounded = true
        // Writes only when there are edits newer than the last write; the running save is
        // cancelled first so it does not overlap this one.
        if (edits > written) {
            saveJob?.cancel()
            persist()
        }
    }

    fun foreground() { backgrounded = false }

    /** Hand the composited frame back as a shareable file. */
    suspend fun exportPng(): Uri = withContext(Dispatchers.Default) {
        // The export setup runs on the main thread before the frame is rendered off it.
        withContext(Dispatchers.Main) { prepareExportOnMain() }
        val img = renderer.renderBitmap(meta.width, meta.height, layers.toList(),
            frameMarks(currentFrame), 1f, meta.paper)
        val dir = File(getApplication<Application>().cacheDir, "exports").apply { mkdirs() }
        val file = File(dir, "Cyrink-${meta.title.replace(Regex("[^A-Za-z0-9]+"), "-")}.png")
        // Captured here so the checks inside the produce block still see this coroutine's
        // cancellation, whatever context that block runs in.
        val ctx = coroutineContext
        try {
            app.altatra.DebugFaults.check("export")
            ExportFile.produce(file) { target ->
                ctx.ensureActive()
                target.outputStream().use { out ->
                    check(img.compress(Bitmap.CompressFormat.PNG, 100, out))
                }
                // Checked again after the bytes are written, so a cancel that arrives during
                // compression still aborts before the file is handed out.
                ctx.ensureActive()
            }
        } finally { img.recycle() }
        FileProvider.getUriForFile(
            getApplication(), "${getApplication<Application>().packageName}.files", file)
    }

    /** Hand the whole drawing back as an MP4 replay. */
    suspend fun exportTimelapse(
        watermark: Boolean,
        onProgress: (Float) -> Unit,
        options: app.altatra.export.TimelapseExporter.Options =
            app.altatra.export.TimelapseExporter.Options(),
    ): Uri = withContext(Dispatchers.Default) {
        val dir = File(getApplication<Application>().cacheDir, "exports")
        dir.mkdirs()
        withContext(Dispatchers.Main) { prepareTimelapseOnMain() }
        val file = File(dir, "Cyrink-${meta.title.replace(Regex("[^A-Za-z0-9]+"), "-")}-timelapse.mp4")
        val ctx = coroutineContext
        DebugFaults.check("export")
        ExportFile.produce(file) { target ->
            TimelapseExporter(renderer).export(
                target, meta.width, meta.height, meta.paper,
                layers.toList(), frameMarks(currentFrame),
                options.copy(watermark = watermark),
                onProgress = {
                    ctx.ensureActive()
                    onProgress(it)
                },
            ) { ctx.ensureActive() }
            ctx.ensureActive()
        }
        // Reached only when the export finished without a cancel or a failure.
        withContext(Dispatchers.Main) { finishTimelapseOnMain() }
        FileProvider.getUriForFile(
            getApplication(), "${getApplication<Application>().packageName}.files", file)
    }

    override fun onCleared() {
        backgrounded = true
        cancelEffectStroke()
        if (soundLazy.isInitialized()) sound.release()
        saveJob?.cancel()
        // Same rule as flush: write only when edits are ahead of what has been written.
        if (edits > written) persist()
    }

    class DeletedFrame(
        val index: Int,
        val id: Long,
        val marks: List<Mark>,
        val hold: Int,
        val cue: Sfx?,
    )

    sealed interface ImportResult {
        data object Ok : ImportResult
        data object Unreadable : ImportResult
        data object StorageFailed : ImportResult
    }
}
