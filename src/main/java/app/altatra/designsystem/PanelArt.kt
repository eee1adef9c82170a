package app.altatra.designsystem

import android.content.Context
import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

object PanelArt {

    private var atlas: ImageBitmap? = null
    private var attempted = false

    // Order must match the sprite sheet cells.
    private val keys = listOf(
        "ModePixel", "ModeVector",
        "FamilyAll", "FamilySketch", "FamilyInk", "FamilyPaint", "FamilyAirbrush",
        "FamilyGlow", "FamilyTexture", "FamilyNatural", "FamilyDecor", "FamilyLive",
        "FamilyFunnyLive", "FamilySchoolLive", "Finger", "MergeLayers",
    )

    /**
     * Synchronized so concurrent callers decode the sheet at most once.
     */
    @Synchronized
    fun load(context: Context): ImageBitmap? {
        if (!attempted) {
            // Set before decoding, so a failed decode is never retried and later calls return
            // null.
            attempted = true
            // Decode the sheet at half resolution; a failed load yields null.
            atlas = runCatching {
                context.assets.open("panel-art.png").use { stream ->
                    val options = BitmapFactory.Options().apply { inSampleSize = 2 }
                    BitmapFactory.decodeStream(stream, null, options)?.asImageBitmap()
                }
            }.getOrNull()
        }
        return atlas
    }

    /** Sprite-cell index for the last dot-separated segment of [name], or null if unknown. */
    fun index(name: String): Int? {
        // "icons.Filled.Finger" becomes "Finger"; a name without a dot is used whole.
        val key = name.substringAfterLast('.')
            .let { if (it == "AutoAwesome") "FamilyLive" else it }
        // indexOf returns -1 for unknown keys, mapped here to null.
        return keys.indexOf(key).takeIf { it >= 0 }
    }
}
