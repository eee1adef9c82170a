/*
 * Builds a fill mark by rendering the given layers and marks, computing a flood-fill mask from the
 * truncated point, and painting the mask into a new bitmap. Cancellation is checked during both
 * masking and painting.
 */
package app.altatra.canvas

import android.graphics.Bitmap

import app.altatra.doc.Layer
import app.altatra.doc.Mark
import app.altatra.engine.FloodFill

import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.ensureActive

internal suspend fun CanvasViewModel.fillAtMark(
    snapshotLayers: List<Layer>,
    snapshotMarks: List<Mark>,
    wx: Float,
    wy: Float,
    fillColor: Int,
    layerId: Long,
    frame: Long,
    atop: Boolean
): Mark.Fill {
    val rendered = renderer.renderBitmap(
            meta.width, meta.height, snapshotLayers, snapshotMarks, 1f, meta.paper)
    val w = rendered.width
    val h = rendered.height
    val pixels = IntArray(w * h)
    rendered.getPixels(pixels, 0, w, 0, 0, w, h)
    // Only the copied pixel array is used after this, so the bitmap is freed.
    rendered.recycle()
    // Captured so the non-suspending callback and loop can check cancellation.
    val context = coroutineContext
    // Gap setting 0/1/other maps to a mask expansion of 0/3/7 pixels.
    val mask = FloodFill.mask(pixels, w, h, wx.toInt(), wy.toInt(), 48, 2,
            when (fillGaps) {
                0 -> 0
                1 -> 3
                else -> 7
            },
            { context.ensureActive() })
    // Reuses the pixel array as output, with masked pixels set to fillColor and the rest set to 0;
    // cancellation is checked every 65,536 pixels, e.g. 4 times on 512x512.
    pixels.indices.forEach { if (it % 65_536 == 0) context.ensureActive(); pixels[it] = if (mask[it]) fillColor else 0 }
    return Mark.Fill(layerId, Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888), 1f, frame, atop)
}
