/*
 * Decodes a bundled image asset once and keeps it for the rest of the process, and maps action
 * names to slots 0 to 15.
 */
package app.altatra.designsystem

import android.content.Context
import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

object ActionArt {
    private var bitmap: ImageBitmap? = null
    private var attempted = false

    /**
     * Synchronized so that concurrent first calls decode the asset only once. attempted is set
     * even when decoding fails, so a missing asset returns null on every later call without a
     * retry.
     */
    @Synchronized
    fun load(context: Context): ImageBitmap? {
        if (!attempted) {
            // With inSampleSize 2, the image decodes at half its width and height. Any exception
            // thrown while opening or decoding becomes null.
            bitmap = runCatching {
                context.assets.open("action-art.png").use { input ->
                    BitmapFactory.decodeStream(input, null, BitmapFactory.Options().apply { inSampleSize = 2 })
                        ?.asImageBitmap()
                }
            }.getOrNull()
            attempted = true
        }
        return bitmap
    }

    /**
     * Only the text after the last dot is matched, so "Icons.Filled.Save" and "Save" both give 0.
     * A name with no dot is matched whole, and unknown names give null.
     */
    fun index(name: String): Int? = when (name.substringAfterLast('.')) {
        "Save", "SaveAlt" -> 0
        "FileOpen", "FileUpload", "Import" -> 1
        "Export" -> 2
        "Restore", "Refresh", "RestartAlt" -> 3
        "PlayArrow", "PlayCircle" -> 4
        "Pause", "PauseCircle" -> 5
        "Mic", "FiberManualRecord" -> 6
        "GraphicEq", "VolumeUp", "Audiotrack", "MusicNote" -> 7
        "Gif" -> 8
        "Videocam" -> 9
        "Image", "Photo", "PhotoLibrary" -> 10
        "Description", "Drafts" -> 11
        "Download", "CloudDownload", "FileDownload" -> 12
        "InstallMobile", "SystemUpdate" -> 13
        "HelpOutline", "Help", "Info" -> 14
        "NewCanvas", "NoteAdd" -> 15
        else -> null
    }
}
