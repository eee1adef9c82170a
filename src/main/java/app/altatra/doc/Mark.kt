package app.altatra.doc

import android.graphics.Bitmap
import androidx.ink.strokes.Stroke

/**
 * Every mark on the canvas: a vector [Ink] stroke, a pixel [Fill] bitmap,
 * or a [Text] label.
 */
sealed class Mark(val layerId: Long, val frame: Long) {
    /**
     * Builds a copy of this mark on frame f, keeping its layer and every other field.
     */
    fun onFrame(f: Long): Mark = when (this) {
        is Ink -> Ink(layerId, brushId, stroke, f, atop, stabilizer)
        is Fill -> Fill(layerId, image, scale, f, atop, x, y)
        is Text -> Text(layerId, text, x, y, size, rotation, color, font, f)
    }

    /** Visible on [f]: placed on that exact frame, or on every frame (-1 = all-frames scope). */
    fun visibleIn(f: Long): Boolean = frame == f || frame == -1L

    /** Same mark on another layer. */
    fun onLayer(l: Long): Mark = when (this) {
        is Ink -> Ink(l, brushId, stroke, frame, atop, stabilizer)
        is Fill -> Fill(l, image, scale, frame, atop, x, y)
        is Text -> Text(l, text, x, y, size, rotation, color, font, frame)
    }

    /**
     * x and y give the bitmap's placement offset; PixelPatch divides pixel offsets by scale to
     * produce them.
     */
    class Fill(layerId: Long, val image: Bitmap, val scale: Float, frame: Long = 0L, val atop: Boolean = false, val x: Float = 0f, val y: Float = 0f) : Mark(layerId, frame)

    /**
     * The Stroke instance is passed to the copy itself, so onFrame and onLayer copies point at the
     * same stroke.
     */
    class Ink(layerId: Long, val brushId: String, val stroke: Stroke, frame: Long = 0L, val atop: Boolean = false, val stabilizer: Int = 0) : Mark(layerId, frame)

    /** A text label; the fields below are what make it re-editable. */
    class Text(
        layerId: Long, val text: String,
        val x: Float, val y: Float,
        val size: Float,
        val rotation: Float,
        val color: Int, val font: TextFont,
        frame: Long = 0L,
    ) : Mark(layerId, frame)
}
