package app.altatra.canvas

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.altatra.Persistence
import app.altatra.doc.DocSnapshot
import app.altatra.doc.Layer
import app.altatra.doc.LayerBlend
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class CanvasViewModel(application: Application) : AndroidViewModel(application) {

    // ---- layers -----------------------------------------------------------

    fun renameLayer(id: Long, name: String) {
        if (name.isBlank()) return
        // Names are trimmed and capped at 24 characters; blank names are ignored by the check
        // above.
        updateLayer(id) { it.copy(name = name.trim().take(24)) }
    }

    fun deleteLayer(id: Long) {
        // A layer delete issued during an effect edit is deferred and replayed later; the last
        // remaining layer is never deleted.
        if (deferEffectEdit { deleteLayer(id) } || layers.size <= 1) return
        val idx = layers.indexOfFirst { it.id == id }
        if (idx < 0) return
        layers.removeAt(idx)
        // History entries for the removed layer are dropped with it, and the history is then
        // forgotten so undo cannot bring back marks from a layer that no longer exists.
        history.removeWhere { it.layerId == id }
        history.forget()
        // Focus moves to the layer below, or to the new first layer when index 0 was deleted.
        if (activeLayerId == id) activeLayerId = layers[(idx - 1).coerceAtLeast(0)].id
        revision++
        changed()
    }

    fun updateLayer(id: Long, change: (Layer) -> Layer) {
        val i = layers.indexOfFirst { it.id == id }
        if (i >= 0) {
            layers[i] = change(layers[i])
            revision++
            changed()
        }
    }

    fun toggleVisible(id: Long) = updateLayer(id) { it.copy(visible = !it.visible) }

    fun setLayerOpacity(id: Long, value: Float) = updateLayer(id) { it.copy(opacity = value) }

    fun setLayerBlend(id: Long, blend: LayerBlend) = updateLayer(id) { it.copy(blend = blend) }

    fun moveLayer(id: Long, up: Boolean) {
        val i = layers.indexOfFirst { it.id == id }
        // Moving up means a higher index; a move past either end does nothing.
        val target = if (up) i + 1 else i - 1
        if (i < 0 || target !in layers.indices) return
        val moved = layers.removeAt(i)
        layers.add(target, moved)
        revision++
        changed()
    }

    /**
     * Scaled so the longer side becomes 96 px, for example 96 / 1920 = 0.05 on a 1920×1080 canvas.
     */
    fun layerThumbnail(id: Long): Bitmap =
        renderer.renderBitmap(
            meta.width, meta.height, layers.toList(), frameMarks(currentFrame),
            96f / maxOf(meta.width, meta.height), meta.paper, forLayerId = id,
        )

    // ---- mutation routing (history + effects) ------------------------------

    private fun edit(block: () -> Unit) {
        if (deferEffectEdit(block)) return
        editNow(block)
    }

    internal fun editNow(block: () -> Unit) {
        block()
        revision++
        changed()
    }

    // ---- persistence ------------------------------------------------------

    internal var musicKey: String? = null

    var saveError: String? by mutableStateOf(null)
        internal set

    internal fun changed() {
        edits++
        saveJob?.cancel()
        // While backgrounded the write starts at once, because the process may be stopped before a
        // delayed save would fire.
        if (backgrounded) persist() else saveJob = viewModelScope.launch {
            // Debounce: every change cancels the pending job, so a burst of edits leads to one
            // write 1.2 s after the last edit.
            delay(1_200)
            persist()
        }
    }

    private val animPrefs: SharedPreferences by lazy {
        getApplication<Application>().getSharedPreferences("animation", Context.MODE_PRIVATE)
    }

    internal fun snapshot(): DocSnapshot = DocSnapshot(
        meta = meta.copy(updatedAt = System.currentTimeMillis()),
        layers = layers.toList(),
        marks = history.current.toList(),
        frames = frames.toList(),
        fps = fps,
        holds = holds.toMap(),
        loopMode = loopMode.name,
        cues = cues.mapValues { it.value.name },
        musicName = musicName,
        musicVolume = musicVolume,
        musicKey = musicKey,
    )

    // All saves go through one mutex; a save whose edit count is not newer
    // than the last written one is skipped.
    @Volatile private var written = 0L
    private val writeLock = Mutex()

    private fun persist(): Deferred<Boolean>? {
        if (!loaded) return null
        val s = snapshot()
        // The edit count is captured together with the snapshot, so a write records exactly the
        // edits that snapshot contains.
        val gen = edits
        // Keep the stored per-drawing animation flag in sync with animationMode.
        val on = animPrefs.getStringSet("on", emptySet())!!
        val shouldBeOn = animationMode
        if (shouldBeOn != (meta.id in on)) {
            animPrefs.edit().putStringSet("on", if (shouldBeOn) on + meta.id else on - meta.id).apply()
        }
        // Coach mark: a drawing that has any ink at all counts as 'started'.
        if (s.marks.isNotEmpty()) award("first-drawing")
        return Persistence.scope.async {
            writeLock.withLock {
                // Saves are queued behind one mutex, so an older snapshot can reach this point
                // after a newer one was written; the generation check stops it from overwriting
                // newer data.
                if (gen <= written) return@withLock true // a later save already won
                try {
                    // The thumbnail shows the first frame.
                    val frame = s.frames.first()
                    val w = s.meta.width
                    val h = s.meta.height
                    val marks = s.marks.filter { it.visibleIn(frame) }
                    // The saved thumbnail uses a 480 px long side and only the marks visible in
                    // the first frame.
                    val bmp = renderer.renderBitmap(w, h, s.layers, marks,
                        480f / maxOf(s.meta.width, s.meta.height),
                        s.meta.paper)
                    store.save(s, bmp)
                    // Raised only after store.save returns, so a failed write leaves the
                    // generation eligible for the next attempt.
                    written = gen
                    withContext(Dispatchers.Main) { applySaved(s) }
                    true
                } catch (c: CancellationException) {
                    throw c // cancellation is not a write failure
                } catch (e: Exception) {
                    Log.w("Cyrink", "save failed", e)
                    withContext(Dispatchers.Main) { persistSaveFailure() }
                    false
                }
            }
        }
    }

    /**
     * Commits pending effects, flushes the document to disk and waits for the write.
     */
    suspend fun saveNow(): Boolean {
        // Commit any still-uncommitted effect cards, then wait for the ones
        // already in flight.
        for (card in pendingEffects.toList()) queueEffectCommit(card)
        awaitEffectCommits()
        // Saving with effects still open would store a document that lacks their results.
        if (pendingEffects.isNotEmpty()) return false // effects still pending
        saveJob?.cancel()
        val pending = persist()
        // With no write started (not loaded yet), the result is whether the last recorded save
        // succeeded.
        return pending?.await() ?: (saveError == null)
    }
}
