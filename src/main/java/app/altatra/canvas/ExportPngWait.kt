/*
 * Suspends until effect commits finish; throws if any stroke remains pending.
 */
package app.altatra.canvas

internal suspend fun CanvasViewModel.exportPngWait() {
    awaitEffectCommits()
    if (pendingEffects.isNotEmpty()) error("A stroke is still waiting to finish")
}
