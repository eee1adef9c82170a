/*
 * Stores each drawing project as a directory under the app's files folder, holding a binary
 * doc.bin, an optional thumb.png and raw PCM music files. save writes a versioned header, the
 * layers, animation timing, audio settings and marks in one fixed order, then an end marker. parse
 * reads the same sequence back and checks the stored version before each field, so older files
 * still load with defaults for fields they lack. readHeader serves both list (through readMeta)
 * and parse. For files before version 8 it can skip past layers and frames to work out whether the
 * project is an animation.
 */
package app.altatra.doc

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.ink.storage.decode
import androidx.ink.storage.encode
import androidx.ink.strokes.Stroke
import androidx.ink.strokes.StrokeInputBatch
import app.altatra.brushes.BrushCatalog
import app.altatra.engine.SafeFile
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID

/** Layer metadata + raw stroke inputs + paper. Strokes store their *inputs*, not ink pixels. */
class DrawingStore(context: Context) {

    // Ids of projects marked as animations; used to classify files whose header carries no kind.
    private val animationPrefs = context.getSharedPreferences("animation", Context.MODE_PRIVATE)
    /**
     * Each subdirectory here is one project named by its id, and list tries to read a header from
     * every entry.
     */
    private val root = File(context.filesDir, "drawings").apply { mkdirs() }

    /**
     * The returned string becomes both the project's id and its directory name.
     */
    fun newId(): String = UUID.randomUUID().toString()

    /** Every readable document, newest first. */
    fun list(): List<DrawingMeta> =
        (root.listFiles() ?: emptyArray()).mapNotNull { runCatching { readMeta(it) }.getOrNull() }
            .sortedByDescending { it.modifiedMs }

    /**
     * Only builds the path; the file exists only once save has been given a thumbnail.
     */
    fun thumbnail(id: String): File = File(root, "$id/thumb.png")

    fun delete(id: String) {
        // Holds the lock object SafeFile returns for this project's doc.bin while the whole
        // directory is removed, so the deletion cannot interleave with other code that
        // synchronizes on that lock.
        synchronized(SafeFile.lockFor(File(root, "$id/doc.bin"))) {
            File(root, id).deleteRecursively()
        }
    }

    /** One file per key inside the project directory. */
    fun musicFile(id: String, key: String): File = File(root, "$id/$key").also { it.parentFile?.mkdirs() }

    /** Stores decoded audio under a new key inside the project and returns that key. */
    fun saveMusic(id: String, pcm: ShortArray): String {
        // The key starts with "music", which pruneMusic relies on to find audio files; the
        // nanoTime remainder separates keys created within the same millisecond.
        val key = "music-${System.currentTimeMillis()}-${System.nanoTime() % 100000}.pcm"
        // Two bytes per sample in little-endian order, so 3 samples need a 6-byte buffer.
        val buffer = ByteBuffer.allocate(pcm.size * Short.SIZE_BYTES).order(ByteOrder.LITTLE_ENDIAN)
        // The short view writes through to the backing array, so array() below holds every sample.
        buffer.asShortBuffer().put(pcm)
        SafeFile.write(musicFile(id, key)) { it.write(buffer.array()) }
        return key
    }

    /** Returns null when the file is empty or has an odd byte count. */
    fun loadMusic(id: String, key: String): ShortArray? =
        SafeFile.readBest(musicFile(id, key)) { stream ->
            val bytes = stream.readBytes()
            // A byte count that is not a whole number of samples is rejected: 7 bytes gives null,
            // while 8 bytes gives 4 samples.
            if (bytes.isEmpty() || bytes.size % Short.SIZE_BYTES != 0) null else
                ShortArray(bytes.size / Short.SIZE_BYTES).also {
                    ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(it)
                }
        }

    /** Deletes every music file of the project except [keep] and files derived from it. */
    fun pruneMusic(id: String, keep: String?) {
        // Keeps keep itself and any name that starts with keep followed by a dot; with keep null,
        // every file starting with "music" is deleted. A missing directory makes listFiles return
        // null, so nothing happens.
        File(root, id).listFiles { file ->
            file.name.startsWith("music") && file.name != keep && !(keep != null && file.name.startsWith("$keep."))
        }?.forEach(File::delete)
    }

    fun save(snap: DocSnapshot, thumb: Bitmap?) {
        val meta = snap.meta
        val layers = snap.layers
        val marks = snap.marks
        val frames = snap.frames
        val fps = snap.fps
        val holds = snap.holds
        val loop = snap.loop
        val cues = snap.cues
        val musicName = snap.musicName
        val musicVolume = snap.musicVolume
        val musicKey = snap.musicKey
        // Creates the project directory on first save, because new ids have no folder yet.
        val dir = File(root, meta.id).apply { mkdirs() }
        SafeFile.write(File(dir, "doc.bin")) { raw ->
            DataOutputStream(raw).let { out ->
                out.writeInt(FORMAT_VERSION)
                // These six header fields must stay in the same order as the reads in readHeader,
                // which list and parse both use.
                out.writeUTF(meta.title)
                out.writeInt(meta.width)
                out.writeInt(meta.height)
                out.writeLong(meta.modifiedMs)
                out.writeInt(meta.paper)
                // A project with more than one frame, music or cues is always stored as an animation.
                out.writeUTF((if (frames.size > 1 || musicName != null || cues.isNotEmpty()) ProjectKind.Animation else meta.kind).name)
                // Enums are stored by name and read back with valueOf, so renaming a PaintMode,
                // LayerBlend, ProjectKind or TextFont constant makes older files fail to load.
                out.writeUTF(meta.paintMode.name)
                // Each layer is a fixed sequence of eight fields; parse reads the last three only
                // for versions that have them.
                out.writeInt(layers.size)
                for (layer in layers) {
                    out.writeLong(layer.id)
                    out.writeUTF(layer.name)
                    out.writeBoolean(layer.visible)
                    out.writeFloat(layer.opacity)
                    out.writeUTF(layer.blend.name)
                    out.writeBoolean(layer.allFrames)
                    out.writeBoolean(layer.clipped)
                    out.writeBoolean(layer.alphaLocked)
                }
                out.writeInt(frames.size)
                frames.forEach(out::writeLong)
                out.writeInt(fps)
                // Only holds greater than 1 are stored, so a frame missing from the loaded map had
                // a hold of 1 or less when saved.
                val writtenHolds = holds.filterValues { it > 1 }
                out.writeInt(writtenHolds.size)
                writtenHolds.forEach { (id, count) -> out.writeLong(id); out.writeInt(count) }
                out.writeUTF(loop)
                out.writeInt(cues.size)
                cues.forEach { (id, value) -> out.writeLong(id); out.writeUTF(value) }
                // A null name or key is written as an empty string, which parse turns back into
                // null through ifEmpty.
                out.writeUTF(musicName ?: "")
                out.writeFloat(musicVolume)
                out.writeUTF(musicKey ?: "")
                out.writeInt(marks.size)
                for (mark in marks) {
                    out.writeLong(mark.layerId)
                    // Every mark records its frame; parse reads it only from version 3 on and uses
                    // frame 0 before that.
                    out.writeLong(mark.frame)
                    when (mark) {
                        is Mark.Ink -> {
                            out.writeByte(KIND_INK)
                            out.writeUTF(mark.brushId)
                            out.writeBoolean(mark.atop)
                            out.writeInt(mark.stabilizer)
                            out.writeInt(mark.stroke.brush.colorIntArgb)
                            out.writeFloat(mark.stroke.brush.size)
                            // The stroke inputs are encoded into memory first so their byte length
                            // can be written ahead of them, letting parse size its buffer with
                            // readFully.
                            val bytes = ByteArrayOutputStream().also {
                                mark.stroke.inputs.encode(it)
                            }.toByteArray()
                            out.writeInt(bytes.size)
                            out.write(bytes)
                        }
                        is Mark.Fill -> {
                            out.writeByte(KIND_FILL)
                            out.writeFloat(mark.scale)
                            out.writeBoolean(mark.atop)
                            out.writeFloat(mark.x); out.writeFloat(mark.y)
                            // PNG is lossless, so the quality argument does not change the stored
                            // pixels.
                            val bitmap = ByteArrayOutputStream().also { mark.image.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
                            out.writeInt(bitmap.size)
                            out.write(bitmap)
                        }
                        is Mark.Text -> {
                            out.writeByte(KIND_TEXT)
                            out.writeUTF(mark.text)
                            out.writeFloat(mark.x)
                            out.writeFloat(mark.y)
                            out.writeFloat(mark.size)
                            out.writeFloat(mark.rotation)
                            out.writeInt(mark.color)
                            out.writeUTF(mark.font.name)
                        }
                    }
                }
                // Written last, so a truncated file fails the end check on load.
                out.writeInt(END_MARK)
                out.flush()
            }
        }
        // The thumbnail is written only after doc.bin has been written.
        if (thumb != null) SafeFile.write(File(dir, "thumb.png"), false) { thumb.compress(Bitmap.CompressFormat.PNG, 90, it) }
    }

    /**
     * The stream from the project's doc.bin is handed to parse; any parse failure becomes null.
     */
    fun load(id: String): SavedDrawing? = SafeFile.readBest(File(root, "$id/doc.bin")) { parse(id, it) }

    /**
     * Any exception, whether from bad enum names, truncation or a failed decode, is caught here,
     * and the result is null.
     */
    private fun parse(id: String, stream: InputStream): SavedDrawing? = runCatching {
            DataInputStream(stream.buffered()).use { input ->
                input.mark(8)
                val version = input.readInt()
                input.reset()
                // The legacy scan is turned off because it would consume the stream past the
                // header; parse classifies the kind itself after reading everything.
                val meta = readHeader(id, input, classifyLegacy = false)
                // Version 3 added per-layer allFrames, frame lists and fps; version 4 added
                // clipped, alphaLocked, atop and stabilizer.
                val animated = version >= 3
                val separate = version >= 4
                val layers = List(input.readInt()) {
                    Layer(
                        id = input.readLong(), name = input.readUTF(), visible = input.readBoolean(), opacity = input.readFloat(),
                        blend = LayerBlend.valueOf(input.readUTF()), allFrames = animated && input.readBoolean(),
                        clipped = separate && input.readBoolean(),
                        alphaLocked = separate && input.readBoolean(),
                    )
                }
                // Files older than version 3 get one frame with id 0, matching the frame 0 given
                // to their marks below.
                val frames = if (!animated) listOf(0L) else List(input.readInt()) { input.readLong() }
                // Files without a stored frame rate get 8 fps.
                val frameRate = if (animated) input.readInt() else 8
                val holds = if (version >= 5) List(input.readInt()) { input.readLong() to input.readInt() }.toMap() else emptyMap()
                val loop = if (version >= 5) input.readUTF() else "Loop"
                val cues = if (version >= 6) List(input.readInt()) { input.readLong() to input.readUTF() }.toMap() else emptyMap()
                val musicName = if (version >= 6) input.readUTF().ifEmpty { null } else null
                val musicVolume = if (version >= 6) input.readFloat() else 0.6f
                // Version 7 stores the audio key; older files with music used a fixed file name.
                val musicKey = when {
                    version >= 7 -> input.readUTF().ifEmpty { null }
                    // Music in version 6 files was always stored under this fixed name.
                    musicName != null -> "music.pcm"
                    else -> null
                }
                val marks = List(input.readInt()) {
                    val layerId = input.readLong(); val frame = if (animated) input.readLong() else 0L
                    // Any byte other than the fill and text kinds is read as an ink stroke, which
                    // includes KIND_INK.
                    when (input.readByte().toInt()) {
                        KIND_FILL -> {
                            val scale = input.readFloat(); val atop = separate && input.readBoolean()
                            // Fill offsets exist only from version 10; older fills are placed at
                            // 0,0.
                            val x = if (version >= 10) input.readFloat() else 0f
                            val y = if (version >= 10) input.readFloat() else 0f
                            val size = input.readInt(); val bytes = ByteArray(size).also(input::readFully)
                            PixelPatch.take(layerId, BitmapFactory.decodeByteArray(bytes, 0, size), scale, frame, atop, x, y)
                        }
                        KIND_TEXT -> Mark.Text(
                            layerId, input.readUTF(), input.readFloat(), input.readFloat(), input.readFloat(),
                            input.readFloat(), input.readInt(), TextFont.valueOf(input.readUTF()), frame,
                        )
                        else -> {
                            val brushId = input.readUTF(); val atop = separate && input.readBoolean()
                            val stabilizer = if (separate) input.readInt() else 0
                            val argb = input.readInt(); val width = input.readFloat()
                            val bytes = ByteArray(input.readInt()).also(input::readFully)
                            val batch = StrokeInputBatch.decode(ByteArrayInputStream(bytes))
                            // The brush is rebuilt from the catalog entry plus the saved color,
                            // size and stabilizer, since only inputs were stored.
                            val brush = BrushCatalog.get(brushId).restoreBrush(argb, width, stabilizer)
                            Mark.Ink(layerId, brushId, Stroke(brush, batch), frame, atop, stabilizer)
                        }
                    }
                }
                // From version 7 on, a missing or wrong end marker throws, and runCatching turns
                // it into a null load.
                if (version >= 7 && input.readInt() != END_MARK) error("incomplete file")
                // A project is marked as an animation if it has several frames, music, cues, or an
                // id listed in the preferences set; otherwise the stored kind is kept.
                val repairedKind = when {
                    frames.size > 1 || musicName != null -> ProjectKind.Animation
                    cues.isNotEmpty() -> ProjectKind.Animation
                    id in (animationPrefs.getStringSet("on", emptySet()) ?: emptySet()) ->
                        ProjectKind.Animation
                    else -> meta.kind
                }
                SavedDrawing(
                    meta.copy(kind = repairedKind), layers, marks, frames, frameRate, holds, loop, cues,
                    musicName, musicVolume, musicKey,
                )
            }
        }.getOrNull()

    /** Recovers the header from the newest intact generation. A future-format list item can be unreadable. */
    private fun readMeta(dir: File): DrawingMeta {
        // Candidates are doc.bin plus SafeFile's temp generations that exist, tried newest
        // generation first.
        val current = File(dir, "doc.bin")
        return (listOf(current) + SafeFile.temps(current)).filter(File::exists)
            .sortedByDescending { SafeFile.generationOf(it) ?: -1L }
            .firstNotNullOf { file -> runCatching { DataInputStream(SafeFile.open(file)).use { readHeader(dir.name, it) } }.getOrNull() }
    }

    /** Reads only the header; legacy files are scanned past it to classify their kind. */
    private fun readHeader(id: String, input: DataInputStream, classifyLegacy: Boolean = true): DrawingMeta = run {
        // Version 1 and any version above FORMAT_VERSION fail here, so list skips them.
        val version = input.readInt()
        check(version in 2..FORMAT_VERSION)
        val meta = DrawingMeta(id, input.readUTF(), input.readInt(), input.readInt(), input.readLong(), input.readInt())
        // From version 8 the kind is stored; from version 9 the paint mode too, with Vector used
        // before that.
        if (version >= 8) {
            val kind = ProjectKind.valueOf(input.readUTF())
            val paintMode = if (version >= 9) PaintMode.valueOf(input.readUTF()) else PaintMode.Vector
            meta.copy(kind = kind, paintMode = paintMode)
        } else if (!classifyLegacy) meta else {
            // Bounds on the counts make corrupted data fail quickly instead of looping over huge
            // values.
            val layers = input.readInt()
            check(layers in 0..10_000)
            repeat(layers) {
                input.readLong(); input.readUTF(); input.readBoolean(); input.readFloat(); input.readUTF()
                if (version >= 3) input.readBoolean()
                if (version >= 4) { input.readBoolean(); input.readBoolean() }
            }
            val frames = if (version >= 3) input.readInt() else 1
            check(frames in 1..100_000)
            // Skips the frame ids and then the fps int.
            if (version >= 3) { repeat(frames) { input.readLong() }; input.readInt() }
            if (version >= 5) {
                val holds = input.readInt(); check(holds in 0..100_000)
                repeat(holds) { input.readLong(); input.readInt() }
                input.readUTF()
            }
            var hasAudio = false
            if (version >= 6) {
                val cues = input.readInt()
                check(cues in 0..100_000)
                repeat(cues) { input.readLong(); input.readUTF() }
                // When there are cues the music name is not read, which is harmless because the
                // stream is not used after this.
                hasAudio = cues > 0 || input.readUTF().isNotEmpty()
            }
            // For example, a version 6 file with one frame, no cues and an empty music name stays
            // a Drawing unless its id is in the preferences set.
            val duration = frames > 1 || hasAudio
            val repairedKind = when {
                duration -> ProjectKind.Animation
                id in (animationPrefs.getStringSet("on", emptySet()) ?: emptySet()) -> ProjectKind.Animation
                else -> ProjectKind.Drawing
            }
            meta.copy(kind = repairedKind)
        }
    }

    private companion object {
        /**
         * Both the version check in readHeader and the version gates in parse depend on this
         * value, so a format change needs a new number and matching gates.
         */
        const val FORMAT_VERSION = 10
        /**
         * Single-byte tags written before each mark's body; parse reads unknown tags as ink.
         */
        const val KIND_INK = 0; const val KIND_FILL = 1; const val KIND_TEXT = 2
        const val END_MARK = 0x43594E4B // "CYNK"
    }
}
