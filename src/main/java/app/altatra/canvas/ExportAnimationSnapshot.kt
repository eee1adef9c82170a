/*
 * Waits for effect commits, then pairs the document snapshot with the current music samples.
 */
package app.altatra.canvas

import app.altatra.doc.DocSnapshot

internal suspend fun CanvasViewModel.exportAnimationSnapshot(): Pair<DocSnapshot, ShortArray?> {
    awaitEffectCommits()
    // Any effect still pending after the wait aborts the export with IllegalStateException.
    if (pendingEffects.isNotEmpty()) error("A stroke is still waiting to finish")
    return snapshot() to musicPcm
}
