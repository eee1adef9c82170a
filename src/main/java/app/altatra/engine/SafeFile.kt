package app.altatra.engine

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.concurrent.ConcurrentHashMap
import kotlin.jvm.Volatile

/**
 * Crash-safe file replacement.
 *
 * Every write lands in a fresh, generation-numbered temp file beside the target
 * and is renamed over it only once it is complete and synced, so a crash leaves
 * the old file, the new file, or both ([temps]). [readBest] prefers the newest
 * generation that actually parses, healing the canonical file when it had been
 * torn.
 *
 * Every write is serialized behind the same per-path lock and takes its
 * generation from the highest generation any existing temp or regular file
 * reports. The rename is an ATOMIC_MOVE, so a filesystem that cannot do it fails
 * the write instead of copying bytes.
 *
 * Framed files carry a 12-byte header (magic + generation) ahead of the payload;
 * [open] strips it transparently, and [generationOf] lets a reader prefer the
 * newest generation. Files without the header read unchanged from offset zero.
 */
object SafeFile {

    private const val MAGIC = 0x53464731 // "SFG1"

    /**
     * Test hook called with the phase ("write", "move", "cleanup") and the target
     * at each critical window of [write], so failures can be injected there.
     * Null in production.
     */
    @Volatile
    var fault: ((phase: String, file: File) -> Unit)? = null

    /**
     * Entries are never removed, so there is one lock object per distinct path for the process
     * lifetime.
     */
    private val locks = java.util.concurrent.ConcurrentHashMap<String, Any>()

    /**
     * Every writer and reader of [target] takes this lock, keyed by its absolute
     * path so all callers for the same path share one lock.
     */
    fun lockFor(target: File): Any = locks.computeIfAbsent(target.absolutePath) { Any() }

    /** Temp files left beside [target] by writes: `<name>.<gen>-<nanos>.tmp`. */
    fun temps(target: File): List<File> =
        target.parentFile?.listFiles { f ->
            f.name.startsWith(target.name + ".") && f.name.endsWith(".tmp") &&
                f.name.removePrefix(target.name + ".").removeSuffix(".tmp")
                    .matches(Regex("\\d+--?\\d+"))
        }?.toList() ?: emptyList()

    /**
     * The generation a file's frame declares, 0 when it has no frame or is
     * shorter than one, or null when it cannot be read.
     */
    fun generationOf(f: File): Long? = runCatching {
        DataInputStream(f.inputStream().buffered()).use {
            // A file shorter than the frame is treated as unframed rather than read into an EOF
            // error.
            if (f.length() >= 12) {
                if (it.readInt() == MAGIC) it.readLong() else 0L
            } else 0L
        }
    }.getOrNull()

    /**
     * Open [f] as a payload stream, silently skipping a generation frame when one
     * is present. Unframed files come back whole.
     */
    fun open(f: File): InputStream {
        val s = f.inputStream().buffered()
        // The mark spans the 12-byte frame, so reset rewinds an unframed file to offset zero.
        s.mark(12)
        if (f.length() >= 12 && DataInputStream(s).readInt() == MAGIC) {
            // Both wrappers read through the same buffered stream, so this consumes the 8-byte
            // generation and leaves s at the payload.
            DataInputStream(s).readLong()
        } else s.reset()
        return s
    }

    /**
     * Write via [block] so the previous version survives any interruption.
     *
     * @throws java.io.IOException if the write did not make it to disk intact.
     *   The canonical file is then left as it was before.
     */
    fun write(target: File, framed: Boolean = true, block: (OutputStream) -> Unit): Unit =
        synchronized(lockFor(target)) {
        // A failed mkdirs surfaces later, when the temp cannot be opened.
        target.parentFile?.mkdirs()
        // One above the highest generation any existing file or temp reports.
        val gen = (temps(target) + target)
            .filter { it.exists() }
            .maxOfOrNull { generationOf(it) ?: 0L }
            ?.plus(1) ?: 1

        // Always beside the target: same filesystem, so the rename can be atomic.
        // System.nanoTime() keeps temp names of the same generation apart.
        val tmp = File(target.parentFile, "${target.name}.$gen-${System.nanoTime()}.tmp")
        // Marks the point after which the temp is whole on disk.
        var complete = false
        try {
            // The temp is closed before the move, so every buffered byte has been written and
            // synced first.
            FileOutputStream(tmp).use { out ->
                val bos = out.buffered()
                // Before the payload, so the generation is part of what gets synced.
                if (framed) DataOutputStream(bos).apply { writeInt(MAGIC); writeLong(gen); flush() }
                block(bos)
                bos.flush()
                fault?.invoke("write", target)
                out.fd.sync() // reach the disk, not the page cache, before promoting
            }
            // A complete temp is kept if the rename fails; readBest can promote it.
            complete = true
            // Promote only the completed file, and fail loudly if it cannot land.
            fault?.invoke("move", target)
            Files.move(tmp.toPath(), target.toPath(),
                StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
        } catch (e: Throwable) {
            // Only an incomplete temp is deleted; once synced it stays as a fallback for readBest
            // even if the rename fails.
            if (!complete) tmp.delete()
            // Every failure reaches the caller as an IOException.
            throw if (e is IOException) e else IOException("Could not save ${target.name}", e)
        }
        // Cleanup is housekeeping after a durable rename; its failures are ignored.
        runCatching {
            fault?.invoke("cleanup", target)
            deleteOlder(target, gen)
        }
    }

    /**
     * A temp whose generation cannot be read maps to -1 and is always deleted.
     */
    private fun deleteOlder(target: File, gen: Long) =
        temps(target).forEach { if ((generationOf(it) ?: -1L) <= gen) it.delete() }

    /**
     * Parse [target], falling back through older temp generations when the
     * canonical file is torn. [parse] is tried over streams newest generation
     * first, the canonical file first among equal generations. Runs under the
     * write lock, so reading the candidates and promoting one cannot interleave
     * with a writer's rename.
     */
    fun <T> readBest(target: File, parse: (InputStream) -> T?): T? =
        synchronized(lockFor(target)) {
        // Files whose generation cannot be read are dropped entirely; unframed files count as
        // generation 0, so any framed temp outranks them.
        val candidates = (listOf(target) + temps(target))
            .filter { it.exists() }
            .mapNotNull { f -> generationOf(f)?.let { f to it } }
            .sortedWith(compareByDescending<Pair<File, Long>> { it.second }
                .thenBy { if (it.first == target) 0 else 1 })

        val torn = mutableListOf<File>()
        for ((f, gen) in candidates) {
            // Any exception from open or parse counts as a failed parse, the same as a null
            // result.
            val v = runCatching { open(f).use(parse) }.getOrNull()
            if (v != null) {
                // A success on a temp, or after earlier failures, means the skipped newer temps
                // are torn and can go.
                if (f != target || torn.isNotEmpty()) runCatching { torn.forEach { it.delete() } }
                if (f != target) {
                    // Off the contract for the same reason as the cleanup in write:
                    // this only heals the path, and readBest already has its
                    // answer in hand.
                    if (runCatching {
                            // Promotion is best-effort; on failure the temp stays and is found
                            // again by the next read.
                            Files.move(f.toPath(), target.toPath(),
                                StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
                        }.isSuccess) {
                        // All temps go after a successful promotion, since the canonical file now
                        // holds the newest parseable generation.
                        runCatching { temps(target).forEach { it.delete() } }
                    }
                } else {
                    // The canonical file won, so temps at or below its generation are stale; newer
                    // ones were torn and are already gone.
                    runCatching { deleteOlder(target, gen) }
                }
                return v
            } else if (f != target) torn += f
        }
        null
    }
}
