package app.altatra.canvas

import app.altatra.doc.PixelOverride

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Re-render a pixel override's bitmap through the adjustment [a], so the result
 *  previews live. `apply` runs on [Dispatchers.Default]; the pixels land in the
 *  [PixelOverride]'s bitmap and a [pixelTick] bump triggers a repaint. */
internal suspend fun CanvasViewModel.previewAdjust(o: PixelOverride, a: Adjust, src: IntArray) {
  val px = withContext(Dispatchers.Default) {
    a.apply(src, o.bitmap.width, o.bitmap.height, o.scale)
  }
  // Runs back on the caller's context after the background work; width is also the row stride.
  o.bitmap.setPixels(px, 0, o.bitmap.width, 0, 0, o.bitmap.width, o.bitmap.height)
  // The bitmap object stays the same, so only this counter signals the change.
  pixelTick++
}
