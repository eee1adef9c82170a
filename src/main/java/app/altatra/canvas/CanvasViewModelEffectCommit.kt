/*
 * Builds a draft's marks on a background dispatcher and adds them to history in commit order,
 * reporting failures through saveError.
 */
package app.altatra.canvas

import android.util.Log
import app.altatra.doc.EffectDraft
import app.altatra.doc.Mark
import java.lang.ref.WeakReference
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext

internal suspend fun CanvasViewModel.commitEffect(
    previous: Job?,
    draft: EffectDraft,
) {
    try {
        // Waiting for the previous commit first keeps history entries in the order drafts started.
        previous?.join()
        val marks = withContext(Dispatchers.Default) { buildEffectMarks(draft) }
        // A draft removed from pendingEffects while its marks were being built is dropped without
        // touching history.
        if (draft !in pendingEffects) return
        if (draft.raster) marks.filterIsInstance<Mark.Fill>().forEach { pixelPaintImages.add(WeakReference(it.image)) }
        pendingEffects.remove(draft)
        editNow { history.add(marks) }
    } catch (cancelled: CancellationException) {
        // Cancellation is rethrown so the generic Exception handler below doesn't swallow it.
        throw cancelled
    } catch (_: OutOfMemoryError) {
        saveError = "Couldn't finish this stroke. It is still visible here; retry saving or undo it."
    } catch (failure: Exception) {
        Log.w("Cyrink", "effect commit failed", failure)
        saveError = "Couldn't finish this stroke. It is still visible here; retry saving or undo it."
    } finally {
        // This runs on every exit, including the early return and cancellation.
        effectJobs.remove(draft)
    }
}
