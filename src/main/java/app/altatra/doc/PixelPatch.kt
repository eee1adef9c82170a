/*
 * Scans a bitmap row by row for pixels with non-zero alpha, then crops it to their bounding box.
 * The result is a Mark.Fill whose position moves by the crop offset divided by scale. The source
 * bitmap is recycled unless it is itself the result, so callers must not reuse it.
 */
package app.altatra.doc

import android.graphics.Bitmap
import kotlin.math.max
import kotlin.math.min

/**
 * Crops a bitmap to the bounds of its non-transparent pixels and wraps the
 * result in a [Mark.Fill], offset so it stays in place.
 */
object PixelPatch {
    fun take(
        layerId: Long,
        source: Bitmap,
        scale: Float,
        frame: Long,
        atop: Boolean,
        x: Float = 0f,
        y: Float = 0f,
    ): Mark.Fill {
        // One row buffer is reused for every row, and each getPixels call fills it with a single
        // line of ARGB ints.
        val row = IntArray(source.width)
        var minX = source.width
        var minY = source.height
        var maxX = -1
        var maxY = -1
        for (py in 0 until source.height) {
            source.getPixels(row, 0, source.width, 0, py, source.width, 1)
            for (px in 0 until source.width) {
                // Shifting the ARGB int right by 24 leaves only the alpha byte, so any partly
                // visible pixel counts.
                if (row[px] ushr 24 != 0) {
                    minX = min(minX, px)
                    maxX = max(maxX, px)
                    minY = min(minY, py)
                    maxY = max(maxY, py)
                }
            }
        }
        // Fully transparent: replace with a 1x1 empty bitmap.
        if (maxX < 0) {
            source.recycle()
            return Mark.Fill(
                layerId,
                Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888),
                scale,
                frame,
                atop,
                x,
                y,
            )
        }
        val full = minX == 0 &&
            minY == 0 &&
            maxX == source.width - 1 &&
            maxY == source.height - 1
        val patched = if (full) {
            source
        } else {
            // For a 100x80 source with visible pixels from (10,5) to (29,14), the crop is 20x10.
            // At scale 2 the Fill moves by (5, 2.5).
            Bitmap.createBitmap(source, minX, minY, maxX - minX + 1, maxY - minY + 1).also {
                // createBitmap can return the same instance, which is why the source is recycled
                // only when it differs.
                if (it !== source) source.recycle()
            }
        }
        return Mark.Fill(
            layerId,
            patched,
            scale,
            frame,
            atop,
            x + minX / scale,
            y + minY / scale,
        )
    }
}
