/*
 * The tool-icon atlas is decoded lazily from app assets, and Material icon names map to tile
 * indices within it. load decodes at most once under a lock and caches the outcome, failure
 * included, so later calls return the same bitmap or null without touching assets again. index is
 * a plain lookup that drops any qualified prefix by keeping the text after the last dot, so
 * "Icons.Filled.Brush" becomes "Brush" and gives tile 0. Many names share a tile, for example
 * Search and ZoomIn both give 23.
 */
package app.altatra.designsystem

import android.content.Context
import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

/**
 * The bundled tool-icon atlas. An icon with no mapping returns null from [index].
 */
object ToolArt {
    /**
     * Decoded once, at half resolution; stays null if the asset cannot be read or decoded.
     */
    @Volatile private var atlas: ImageBitmap? = null
    /**
     * Tracks that a decode was tried, apart from atlas being null, so a failed or missing asset is
     * not retried on every call.
     */
    @Volatile private var attempted = false

    /**
     * Locking on the object keeps two threads from both decoding on the first call, so each caller
     * sees the single cached result.
     */
    @Synchronized
    fun load(context: Context): ImageBitmap? {
        if (!attempted) {
            // runCatching turns errors from opening or decoding the asset into null, and
            // decodeStream itself returns null for data it cannot decode.
            atlas = runCatching {
                // With inSampleSize 2, each dimension is halved, so a 512x512 source decodes to
                // 256x256, a quarter of the pixels.
                context.assets.open("tool-art.png").use { input ->
                    val options = BitmapFactory.Options().apply { inSampleSize = 2 }
                    BitmapFactory.decodeStream(input, null, options)?.asImageBitmap()
                }
            }.getOrNull()
            // Set whether or not the decode succeeded, which makes a null atlas final for the life
            // of the process.
            attempted = true
        }
        return atlas
    }

    /**
     * Atlas tile index for a material icon name, or null.
     */
    fun index(name: String): Int? = when (name.substringAfterLast('.')) {
        "Brush" -> 0
        "Edit" -> 0
        "Draw" -> 0
        "Create" -> 0
        "Eraser" -> 1
        "Gesture" -> 3
        "FormatColorFill" -> 2
        "Layers" -> 4
        "LayersClear" -> 4
        "Animation" -> 5
        "Movie" -> 5
        "PlayArrow" -> 5
        "Colorize" -> 6
        "InsertEmoticon" -> 8
        "EmojiEmotions" -> 8
        "Tune" -> 10
        "TextFields" -> 12
        "BlurOn" -> 11
        "Flip" -> 13
        "Flare" -> 13
        "CropFree" -> 14
        "Crop" -> 14
        "CropPortrait" -> 14
        "Fingerprint" -> 9
        "Category" -> 7
        "Search" -> 23
        "ZoomIn" -> 23
        "ArrowBack" -> 34
        "ArrowForward" -> 35
        "Settings" -> 15
        "SettingsSuggest" -> 15
        "PhotoLibrary" -> 16
        "Image" -> 16
        "AddPhotoAlternate" -> 16
        "Photo" -> 16
        "Home" -> 18
        "Star" -> 27
        "Check" -> 26
        "Done" -> 26
        "Add" -> 24
        "AddCircle" -> 24
        "Clear" -> 25
        "Close" -> 25
        "MusicNote" -> 17
        "Audiotrack" -> 17
        "GraphicEq" -> 17
        "VolumeUp" -> 17
        "Share" -> 22
        "IosShare" -> 22
        "FileUpload" -> 22
        "Fullscreen" -> 21
        "FullscreenExit" -> 21
        "Schedule" -> 28
        "AccessTime" -> 28
        "History" -> 28
        "DeleteOutline" -> 30
        "Delete" -> 30
        "ContentCopy" -> 31
        "LibraryAdd" -> 31
        "Visibility" -> 33
        "Lock" -> 32
        "LockOutline" -> 32
        "ChevronLeft" -> 34
        "ChevronRight" -> 35
        else -> null
    }
}
