package app.altatra.canvas

import kotlinx.coroutines.Job

/**
 * Waits for the previous edit job first, so ordered edits run one after another.
 */
internal suspend fun CanvasViewModel.deferEffectEditJob(previous: Job?, action: () -> Unit) {
    previous?.join()
    // Skip the edit while any pending effect has no commit job yet.
    if (pendingEffects.any { it !in effectJobs }) return
    // The flag stays set only while the action runs, and is cleared even if the action throws.
    applyingOrderedEdit = true
    try { action() } finally { applyingOrderedEdit = false }
}
