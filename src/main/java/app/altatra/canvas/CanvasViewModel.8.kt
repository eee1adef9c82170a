package app.altatra.canvas

import android.app.Application
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.core.content.FileProvider
import androidx.lifecycle.AndroidViewModel
import app.altatra.DebugFaults
import app.altatra.brushes.BrushCatalog
import app.altatra.doc.DocRenderer
import app.altatra.doc.Layer
import app.altatra.doc.Mark
import app.altatra.engine.ExportFile
import app.altatra.engine.History
import app.altatra.engine.LoopMode
import app.altatra.engine.Playback
import app.altatra.engine.Sfx
import app.altatra.export.AnimationExporter
import java.io.File
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

class CanvasViewModel(application: Application) : AndroidViewModel(application) {

    val renderer = DocRenderer(application.assets)

    // ── Document state ──────────────────────────────────────────────────────

    val layers: SnapshotStateList<Layer> = mutableStateListOf()
    private val history = History<Mark>()
    val frames: SnapshotStateList<Long> = mutableStateListOf()
    /** Exposure map: a frame absent here holds for one beat. */
    val holds: SnapshotStateMap<Long, Int> = mutableStateMapOf()
    /** Frame-start sound cues, keyed by frame id. */
    val cues: SnapshotStateMap<Long, Sfx> = mutableStateMapOf()

    // ── Music ───────────────────────────────────────────────────────────────

    internal var musicPcm: ShortArray? = null
    internal var musicPrepared = false

    // ── Playback ────────────────────────────────────────────────────────────

    fun onPlayStart(frameIndexTick: Int) {
        val music = musicPcm
        if (music != null) {
            // The PCM is handed to the sound engine only once per track; later plays just restart
            // it.
            if (!musicPrepared) {
                sound.setMusic(music)
                musicPrepared = true
            }
            // Music starts at the playback position in milliseconds: tick 30 at 12 fps starts at
            // 2500 ms.
            sound.startMusic(frameIndexTick * 1000 / fps, musicVolume)
        }
    }

    fun onPlayTick(f: Long, firstTickOfFrame: Boolean) {
        if (firstTickOfFrame) cues[f]?.let {
            sound.play(it)
        }
    }

    fun onPlayStop() {
        sound.stopMusic()
    }

    // ── Exposure ────────────────────────────────────────────────────────────

    /** Holds are clamped to 1..12; a hold of 1 is stored as no entry. */
    fun changeHold(frame: Long, delta: Int) {
        val next = (holdOf(frame) + delta).coerceIn(1, 12)
        // Dropping the entry for a hold of 1 keeps the map holding only real holds, since a
        // missing frame already counts as one beat.
        if (next == 1) holds.remove(frame) else holds[frame] = next
        changed()
    }

    // ── Loop mode ───────────────────────────────────────────────────────────

    fun cycleLoopMode() {
        // Wraps from the last loop mode back to the first.
        loopMode = LoopMode.entries[(loopMode.ordinal + 1) % LoopMode.entries.size]
        changed()
    }

    /**
     * The playback order as frame ids, with holds and the loop mode applied.
     */
    fun playbackSequence(): List<Long> {
        val ids = frames.toList()
        return app.altatra.engine.Playback
            .sequence(ids.map(::holdOf), loopMode)
            .map { ids[it] }
    }

    /** Moves the selection by [delta] frames, wrapping around at both ends. */
    fun stepFrame(delta: Int) {
        val n = frames.size
        val i = frames.indexOf(currentFrame)
        // Double modulo keeps the index non-negative for a negative delta: with 5 frames at index
        // 0, a delta of -1 gives ((-1 % 5) + 5) % 5 = 4.
        selectFrame(frames[((i + delta) % n + n) % n])
    }

    // ── All-frames layers ───────────────────────────────────────────────────

    /**
     * Toggle whether this layer shows on every frame, moving its marks to match: turning it on
     * moves the marks of the current frame to all frames (frame -1); turning it off moves the
     * all-frames marks onto the current frame.
     */
    fun toggleAllFrames(id: Long) {
        val layer = layers.firstOrNull { it.id == id } ?: return
        val allFrames = layer.allFrames
        val becomingAll = !allFrames
        // The marks are gathered before the layer flag flips, so they are filtered by the old
        // mode.
        val map = history.current
            .filter { it.layerId == id && if (allFrames) it.frame == -1L else it.frame == currentFrame }
            .associateWith { it.onFrame(if (allFrames) currentFrame else -1L) }
        updateLayer(id) { it.copy(allFrames = becomingAll) }
        // With no marks to move, only the flag changes and no history edit is recorded.
        if (map.isNotEmpty()) edit { history.replace(map) }
    }

    // ── Export ──────────────────────────────────────────────────────────────

    /** Renders [frame] so that its longer side is 120 px. */
    fun frameThumbnail(frame: Long): Bitmap {
        // The scale is taken from the longer side, so a 1920×1080 canvas renders at 120/1920 and
        // comes out 120×68.
        val size = max(meta.width, meta.height)
        return renderer.renderBitmap(
            width = meta.width, height = meta.height,
            layers = layers.toList(), visibleMarks = frameMarks(frame),
            scale = 120f / size, paper = meta.paper,
        )
    }

    /**
     * Render the looped clip as a GIF or MP4 into the cache and return a shareable URI.
     * A GIF carries no sound. [onProgress] is 0..1, delivered off the main thread.
     */
    suspend fun exportAnimation(
        gif: Boolean,
        watermark: Boolean,
        framing: AnimationExporter.Framing = AnimationExporter.Framing.Fit,
        onProgress: (Float) -> Unit,
    ): Uri = withContext(Dispatchers.Default) {
        val dir = File(getApplication<Application>().cacheDir, "exports").apply { mkdirs() }
        // Characters outside ASCII letters and digits collapse to dashes so the title makes a safe
        // file name.
        val name = "Cyrink-${meta.title.replace(Regex("[^A-Za-z0-9]+"), "-")}-animation"
        val file = File(dir, name + if (gif) ".gif" else ".mp4")

        // Mutable state is read here, once, on the main thread the editing happens on; the
        // encode below then runs off a snapshot it could not see change mid-render.
        val (snap, music) = withContext(Dispatchers.Main) { captureSnapshot() to musicPcm }

        // Frames absent from the hold map count as a hold of one, as in holdOf.
        val seq = Playback.sequence(snap.frames.map { snap.holds[it] ?: 1 }, LoopMode.valueOf(snap.loop))
        val hasLive = snap.marks.any { it is Mark.Ink && BrushCatalog.get(it.brushId).live }

        // With a live brush, about four seconds of the loop are baked, rounded up to whole loops;
        // otherwise each frame is encoded once.
        val fpsOut = snap.fps
        // A live bake covers about four seconds rounded up to whole loops: at 12 fps with a 5-step
        // sequence, (48 + 4) / 5 = 10 loops, so 50 sub-frames and the loop closes cleanly.
        val subFrames = if (hasLive) ((fpsOut * 4 + seq.size - 1) / seq.size) * seq.size else snap.frames.size
        val animSeq = if (hasLive) List(subFrames) { snap.frames[seq[it % seq.size]] } else snap.frames

        // One deferred render per output frame, taking the scale; live brushes also get their
        // phase through the baked loop.
        val renders = animSeq.mapIndexed { i, f ->
            { t: Float ->
                renderer.renderBitmap(
                    width = snap.meta.width, height = snap.meta.height, layers = snap.layers,
                    visibleMarks = snap.marks.filter { it.visibleIn(f) },
                    scale = t, paper = snap.meta.paper,
                    inWave = if (hasLive) i * 4f / subFrames else 0f,
                )
            }
        }
        // A live bake already repeats frames in animSeq, so it is indexed one-to-one; otherwise
        // animSeq is the distinct frames and seq picks them in playback order with holds and
        // looping applied.
        val expIdx = if (hasLive) animSeq.indices.toList() else seq

        // Each cue is rendered once and placed at the output frame where it starts; a frame
        // repeated in a live bake sounds only on its first copy.
        val soundPlan = if (!gif && (snap.cues.isNotEmpty() || music != null)) {
            val rendered = HashMap<Sfx, ShortArray>()
            val firedAt = animSeq.withIndex().mapNotNull { (i, f) ->
                val sfx = if (hasLive && i > 0 && animSeq[i - 1] == f) null else snap.cues[f]?.let { Sfx.valueOf(it) }
                // Each distinct sound is rendered once and shared by every output frame that fires
                // it.
                sfx?.let { i to rendered.getOrPut(it) { it.render() } }
            }.toMap()
            AnimationExporter.SoundPlan(firedAt, music, snap.musicVolume)
        } else null

        // The coroutine context is captured so the encoder callbacks can check for cancellation
        // from inside the encode.
        val job = coroutineContext
        DebugFaults.check("export")
        ExportFile.produce(file) { out ->
            AnimationExporter(snap.meta.width, snap.meta.height, snap.fps, watermark, framing, soundPlan)
                .export(out, gif, renders, expIdx,
                    cancelled = { job.ensureActive() },
                    onProgress = { job.ensureActive(); onProgress(it) })
            // A cancel that lands after the last progress callback still stops the export before
            // the file is published.
            job.ensureActive()   // cancel during the encode, not just before it
        }

        // Runs on the main thread because it touches state the editor reads.
        withContext(Dispatchers.Main) { finishExport() }

        FileProvider.getUriForFile(
            getApplication<Application>(), "${getApplication<Application>().packageName}.files", file,
        )
    }
}
