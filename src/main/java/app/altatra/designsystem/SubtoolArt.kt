/*
 * Decodes a single bundled image once and caches it for every later caller, and maps subtool names
 * to their position in a fixed list.
 */
package app.altatra.designsystem

import android.content.Context
import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

object SubtoolArt {
    private var bitmap: ImageBitmap? = null
    private var attempted = false
    private val names = listOf(
        "SelectFreehand", "SelectRectangle",
        "EraseStroke", "EraseSoft", "GapOff", "GapSmall", "GapBig", "StrengthGentle", "StrengthMedium", "StrengthStrong",
        "ShapeLine", "ShapeRectangle", "ShapeEllipse", "ShapeStar", "ShapeHeart",
        "FontBold", "FontScript", "HueWheel", "ContrastDisc", "GradientRamp", "Decrease", "BrushSize", "PaintOpacity",
        "FlipHorizontal", "FlipVertical",
    )

    @Synchronized
    fun load(context: Context): ImageBitmap? {
        // The flag is set before decoding, so a missing asset or failed decode is not retried and
        // every later call returns null.
        if (!attempted) {
            attempted = true
            bitmap = runCatching {
                context.assets.open("subtool-art.png").use {
                    // A sample size of 2 decodes the image at half its width and height.
                    val opts = BitmapFactory.Options().apply { inSampleSize = 2 }
                    BitmapFactory.decodeStream(it, null, opts)?.asImageBitmap()
                }
            }.getOrNull()
        }
        return bitmap
    }

    /**
     * Only the text after the last dot is matched: "Tool.ShapeStar" becomes "ShapeStar", giving
     * 13; unknown names give null.
     */
    fun index(name: String): Int? = names.indexOf(name.substringAfterLast('.')).takeIf { it >= 0 }
}
