package app.altatra.engine

import java.io.File
import java.io.IOException

/**
 * An export is written beside its [target] and moved into place only once the writer returns, so
 * a failed or cancelled export never leaves a half-written file under the name that is shared.
 */
object ExportFile {
    fun produce(target: File, write: (File) -> Unit) {
        // The partial file sits in the target's directory, so the rename stays within one file
        // system.
        val partial = File(target.parentFile, "${target.name}.partial")
        try {
            write(partial)
            if (!partial.renameTo(target)) throw IOException("Could not move ${partial.name} into place")
        } finally {
            // After a successful rename nothing is left here. This only removes what a failed
            // write leaves behind.
            partial.delete()
        }
    }
}
