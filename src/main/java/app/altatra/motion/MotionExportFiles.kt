/*
 * Manages exports in the cache's exports folder. start names a fresh random file carrying a
 * partial marker, finish renames it without the marker, and recover deletes any leftover partial
 * files.
 */
package app.altatra.motion

import android.content.Context

import java.io.File
import java.util.UUID

object MotionExportFiles {
    fun start(context: Context, extension: String): File {
        require(extension in setOf("gif", "mp4", "zip"))
        val exports = File(context.cacheDir, "exports").apply { mkdirs() }
        return File(exports, "motion-${UUID.randomUUID()}.partial.$extension")
    }

    fun finish(file: File): File {
        check(".partial." in file.name)
        val target = File(file.parentFile, file.name.replace(".partial.", "."))
        // Throws if the rename fails, so callers never receive a path that does not exist.
        check(file.renameTo(target))
        return target
    }

    fun recover(context: Context) = File(context.cacheDir, "exports").listFiles().orEmpty()
        .filter { it.name.startsWith("motion-") && ".partial." in it.name }
        .forEach { it.delete() }
}
