/*
 * Detects beats in the samples and stores them on the main dispatcher.
 */
package app.altatra.canvas

import app.altatra.engine.Beats

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun CanvasViewModel.findBeats(pcm: ShortArray) {
    val beats = Beats.detect(pcm)
    // This identity check drops the results if musicPcm was replaced by another array during
    // detection.
    withContext(Dispatchers.Main) { if (musicPcm === pcm) this@findBeats.beats = beats }
}
