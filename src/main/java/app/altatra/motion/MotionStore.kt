/*
 * Persists motion scenes as JSON files and raw 16-bit PCM clips in a private motion-projects
 * directory. save encodes a scene and skips the write when the decoded on-disk copy already equals
 * it. Otherwise it keeps a one-time copy of any version 1 to 3 file, then replaces the file
 * through AtomicFile. load and list read files back through decode, which accepts versions 1 to 4
 * and caps every collection. saveAudio stores samples little-endian, and audio reads them in that
 * order and lays the clip on a silent timeline the length of the scene.
 */
package app.altatra.motion

import android.content.Context
import android.util.AtomicFile
import app.altatra.engine.CueRepeat
import app.altatra.engine.Easing
import app.altatra.engine.MotionAudio
import app.altatra.engine.MotionCue
import app.altatra.engine.MotionKey
import app.altatra.engine.MotionMorphKey
import app.altatra.engine.MotionObject
import app.altatra.engine.MotionProperty
import app.altatra.engine.MotionScene
import app.altatra.engine.MotionTrack
import app.altatra.engine.NodeKind
import app.altatra.engine.VectorEditing
import app.altatra.engine.VectorKind
import app.altatra.engine.VectorNode
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.json.JSONArray
import org.json.JSONObject

class MotionStore(context: Context) {
    /**
     * Created on construction so the first save has a directory to write into; mkdirs returns
     * false without throwing when it already exists.
     */
    private val root = File(context.filesDir, "motion-projects").apply { mkdirs() }

    /**
     * Writes a motion scene to disk atomically.
     *
     * Before a v1–v3 file is overwritten, its original bytes are kept in a sidecar
     * "<id>.v<version>-original" (keyed by version) that is never overwritten once it exists.
     *
     * The write goes through startWrite()/finishWrite()/failWrite(): if it throws,
     * failWrite() discards the partial write so the previous file stays intact.
     *
     * Does nothing when the scene on disk already equals [scene].
     */
    fun save(scene: MotionScene) {
        scene.validate()
        // The pattern allows only letters, digits, underscore and hyphen, up to 80 characters, so
        // an id cannot carry a path separator or dot and the file name stays inside root.
        require(scene.id.matches(Regex("[A-Za-z0-9_-]{1,80}")))
        val body = encode(scene).toByteArray(Charsets.UTF_8)
        // decode rejects text of 8,000,000 characters or more; since a UTF-8 byte count is never
        // below its character count, a body under this limit also passes that check.
        require(body.size < 8_000_000) { "Motion project exceeds storage limit" }
        val file = File(root, "${scene.id}.json")
        // Already exactly what's on disk → nothing to do.
        if (file.exists()) {
            // A file that fails to decode (bad JSON, unknown version, a broken limit) makes save
            // throw here, before any bytes are written.
            val onDisk = AtomicFile(file).openRead().use {
                it.bufferedReader(Charsets.UTF_8).readText()
            }
            // The skip depends on how MotionScene implements ==.
            if (decode(onDisk) == scene) return
        }
        // Preserve the original bytes of a soon-to-be-migrated v1–v3 file, onto a
        // version-keyed sidecar that is never overwritten once it exists. First capture wins.
        val sourceVersion = if (file.exists()) {
            AtomicFile(file).openRead().use {
                JSONObject(it.bufferedReader(Charsets.UTF_8).readText()).optInt("version", 1)
            }
        } else 4
        // Example: an existing file holding version 2 gives "<id>.v2-original", and a file without
        // a version field counts as 1. With no file the version defaults to 4, and the name goes
        // unused because the block below needs the file to exist.
        val backup = File(root, "${scene.id}.v$sourceVersion-original")
        if (file.exists() && !backup.exists()) {
            val original = AtomicFile(file).openRead().use { it.readBytes() }
            // The version is read again from the captured bytes, so only those bytes decide
            // whether a sidecar is written; a version 4 file never gets one.
            val originalVersion = JSONObject(String(original, Charsets.UTF_8)).optInt("version", 1)
            if (originalVersion in 1..3) {
                val backupFile = AtomicFile(backup)
                val backupOut = backupFile.startWrite()
                try {
                    backupOut.write(original)
                    backupFile.finishWrite(backupOut)
                } catch (t: Throwable) {
                    backupFile.failWrite(backupOut)
                    throw t
                }
            }
        }
        // The main write starts only after any sidecar is finished, so a failure while backing up
        // leaves the old file untouched.
        val atomic = AtomicFile(file)
        val out = atomic.startWrite()
        try {
            out.write(body)
            atomic.finishWrite(out)
        } catch (t: Throwable) {
            atomic.failWrite(out)   // discard the partial write, keep the previous file
            throw t
        }
    }

    fun load(id: String): MotionScene {
        require(id.matches(Regex("[A-Za-z0-9_-]{1,80}")))
        // Throws when the file is missing or its contents fail decode; list relies on this to skip
        // bad files.
        return AtomicFile(File(root, "$id.json")).openRead().use {
            check(it.available() < 8_000_000)
            decode(it.bufferedReader(Charsets.UTF_8).readText())
        }
    }

    /**
     * Only .json names are loaded, which leaves out .pcm audio and the .vN-original sidecars. Any
     * file that load rejects is dropped instead of failing the whole list.
     */
    fun list(): List<MotionScene> = root.listFiles().orEmpty()
        .filter { it.extension == "json" }
        .mapNotNull { runCatching { load(it.nameWithoutExtension) }.getOrNull() }
        .sortedBy { it.title }

    fun saveAudio(key: String, pcm: ShortArray) {
        require(key.matches(Regex("[A-Za-z0-9_-]{1,80}")))
        val atomic = AtomicFile(File(root, "$key.pcm"))
        val out = atomic.startWrite()
        try {
            // Two bytes per sample in little-endian order, the order audio uses to read them back;
            // for example 3 samples become 6 bytes.
            val buffer = ByteBuffer.allocate(pcm.size * 2).order(ByteOrder.LITTLE_ENDIAN)
            buffer.asShortBuffer().put(pcm)
            out.write(buffer.array())
            atomic.finishWrite(out)
        } catch (t: Throwable) {
            atomic.failWrite(out)
            throw t
        }
    }

    fun audio(scene: MotionScene): ShortArray? {
        // A scene without an attachment has no audio, so null is returned without touching the
        // disk.
        val attachment = scene.audio ?: return null
        val file = File(root, "${attachment.key}.pcm")
        check(file.length() <= 15_876_000L)   // ≤ 180 s of 16-bit mono PCM @44.1 kHz
        val bytes = file.readBytes()
        // An odd byte count cannot form whole 16-bit samples, so it is rejected.
        require(bytes.size % 2 == 0)
        val encoded = ShortArray(bytes.size / 2)
        ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(encoded)
        // Place the trimmed clip at its start offset within a buffer spanning the scene.
        val output = ShortArray((scene.durationMs * 44_100L / 1_000L).toInt())
        val sampleRate = 44_100L
        val start = (attachment.startMs * sampleRate / 1_000L).toInt()
        val trim = (attachment.trimMs * sampleRate / 1_000L).toInt()
        // copied is the smaller of what remains after trimming and the room after start, never
        // below zero. Example: 50,000 samples with trimMs 100 (trim 4,410) and startMs 500 (start
        // 22,050) in an 88,200 buffer gives min(45,590, 66,150) = 45,590, and the samples after
        // the clip stay silent.
        val copied = minOf(encoded.size - trim, output.size - start).coerceAtLeast(0)
        for (i in 0 until copied) output[start + i] = encoded[trim + i]
        return output
    }

    companion object {
        /**
         * Reads the positional array written by encode: indices 0 to 6 hold the id, position and
         * the two handles. Index 7 (node kind) and index 8 (contour) are optional, so shorter
         * arrays decode with contour 0 and a kind from VectorEditing.inferredKind.
         */
        private fun decodeNode(fields: JSONArray) = VectorNode(
            fields.getLong(0), fields.getDouble(1).toFloat(), fields.getDouble(2).toFloat(),
            fields.getDouble(3).toFloat(), fields.getDouble(4).toFloat(), fields.getDouble(5).toFloat(),
            fields.getDouble(6).toFloat(), contour = if (fields.length() > 8) fields.getInt(8) else 0
        ).let { node -> node.copy(nodeKind = if (fields.length() > 7) NodeKind.valueOf(fields.getString(7)) else VectorEditing.inferredKind(node)) }

        /**
         * Always writes version 4. With org.json, put with a null value removes the key, so a null
         * parent, mask, followPath, fillEnd, cameraId or audio is simply absent, and decode reads
         * it back as null through isNull or optJSONObject.
         */
        fun encode(s: MotionScene): String = JSONObject().put("version", 4).put("motionBlur", s.motionBlur)
            .put("id", s.id).put("title", s.title).put("width", s.width).put("height", s.height)
            .put("duration", s.durationMs).put("fps", s.fps).put("background", s.background)
            .put("cameraId", s.cameraId)
            .put("audio", s.audio?.let { attachment ->
                JSONObject().put("key", attachment.key).put("start", attachment.startMs)
                    .put("trim", attachment.trimMs).put("volume", attachment.volume)
            })
            .put("objects", JSONArray().also { array ->
                s.objects.forEach { obj -> array.put(JSONObject().put("id", obj.id)
                    .put("name", obj.name).put("kind", obj.kind.name).put("closed", obj.closed).put("fill", obj.fill)
                    .put("stroke", obj.stroke).put("strokeWidth", obj.strokeWidth)
                    .put("width", obj.width).put("height", obj.height)
                    .put("text", obj.text).put("parent", obj.parent).put("mask", obj.mask)
                    .put("followPath", obj.followPath).put("tangent", obj.tangent)
                    .put("fillEnd", obj.fillEnd).put("glow", obj.glow)
                    .put("x", obj.x).put("y", obj.y)
                    .put("rotation", obj.rotation).put("scaleX", obj.scaleX)
                    .put("scaleY", obj.scaleY).put("opacity", obj.opacity)
                    .put("pivotX", obj.pivotX).put("pivotY", obj.pivotY)
                    .put("visible", obj.visible).put("locked", obj.locked)
                    .put("nodes", JSONArray().also { nodeArray -> obj.nodes.forEach {
                        // The field order must match decodeNode's indices; the kind is written by
                        // enum name and read back with valueOf.
                        nodeArray.put(JSONArray(listOf(it.id, it.x, it.y, it.inX, it.inY, it.outX, it.outY, it.nodeKind.name, it.contour)))
                    } })
                    .put("morphs", JSONArray().also { morphArray -> obj.morphs.forEach { key ->
                        morphArray.put(JSONObject().put("time", key.timeMs).put("nodes", JSONArray().also { nodes -> key.nodes.forEach {
                            nodes.put(JSONArray(listOf(it.id, it.x, it.y, it.inX, it.inY, it.outX, it.outY, it.nodeKind.name, it.contour)))
                        } })) } })
                    .put("evenOdd", obj.evenOdd).put("booleanSources", JSONArray(obj.booleanSources))
                    .put("turnOnReturn", obj.turnOnReturn)
                    .put("cues", JSONArray().also { array -> obj.cues.forEach { cue ->
                        array.put(JSONObject().put("id", cue.id).put("property", cue.property.name)
                            .put("start", cue.startMs).put("duration", cue.durationMs)
                            .put("from", cue.from).put("to", cue.to)
                            .put("easing", cue.easing.name).put("repeat", cue.repeat.name))
                    } })
                    .put("tracks", JSONArray().also { trackArray -> obj.tracks.forEach { track ->
                        trackArray.put(JSONObject().put("property", track.property.name).put("keys", JSONArray().also { keys ->
                            track.keys.forEach { key -> keys.put(JSONArray().apply {
                                // Keys are positional: time, value, easing name, then the curve
                                // list or null, which decode turns back into null through
                                // isNull(3).
                                put(key.timeMs); put(key.value); put(key.easing.name)
                                put(key.curve?.let { JSONArray(it) })
                            }) }
                        })) } })) }
            }).toString()

        fun decode(text: String): MotionScene {
            require(text.length < 8_000_000)
            val root = JSONObject(text)
            // Versions 1 to 3 are read by the same code as 4, so every field that may be missing
            // is read with an opt call and a default further down.
            val version = root.getInt("version"); check(version in 1..4) { "This project needs a newer Cyrink" }
            // Every collection is capped: 500 objects, 4,096 nodes per object and per morph key,
            // 2,000 keys per track, 1,000 morph keys, 100 cues and 2 boolean sources. An oversized
            // list fails require instead of being built.
            val objects = root.getJSONArray("objects"); require(objects.length() <= 500)
            return MotionScene(root.getString("id"), root.getString("title"),
                root.getInt("width"), root.getInt("height"), root.getLong("duration"),
                root.getInt("fps"), root.getInt("background"), (0 until objects.length()).map { index ->
                    val o = objects.getJSONObject(index)
                    val nodes = o.getJSONArray("nodes"); require(nodes.length() <= 4096)
                    // The track count may not exceed the number of MotionProperty values.
                    val tracks = o.getJSONArray("tracks"); require(tracks.length() <= MotionProperty.entries.size)
                    MotionObject(o.getLong("id"), o.getString("name"),
                        VectorKind.valueOf(o.getString("kind")), (0 until nodes.length()).map { decodeNode(nodes.getJSONArray(it)) },
                        o.getBoolean("closed"), o.getInt("fill"), o.getInt("stroke"),
                        o.getDouble("strokeWidth").toFloat(), o.getDouble("width").toFloat(),
                        o.getDouble("height").toFloat(), o.getString("text"),
                        if (o.isNull("parent")) null else o.getLong("parent"), if (o.isNull("mask")) null else o.getLong("mask"),
                        o.getDouble("x").toFloat(),
                        o.getDouble("y").toFloat(), o.getDouble("rotation").toFloat(),
                        o.getDouble("scaleX").toFloat(), o.getDouble("scaleY").toFloat(),
                        o.getDouble("opacity").toFloat(), o.getDouble("pivotX").toFloat(),
                        o.getDouble("pivotY").toFloat(), o.getBoolean("visible"),
                        (0 until tracks.length()).map { t ->
                    val track = tracks.getJSONObject(t); val keys = track.getJSONArray("keys")
                    require(keys.length() <= 2_000)
                    MotionTrack(MotionProperty.valueOf(track.getString("property")),
                        (0 until keys.length()).map { k ->
                            val key = keys.getJSONArray(k)
                            // When a curve is present it must have exactly four numbers; any other
                            // length fails require.
                            MotionKey(key.getLong(0), key.getDouble(1).toFloat(),
                                Easing.valueOf(key.getString(2)),
                                if (key.isNull(3)) null else key.getJSONArray(3).let { curve ->
                                    require(curve.length() == 4); (0..3).map { curve.getDouble(it).toFloat() }
                                })
                        })
                }, o.optJSONArray("morphs")?.let { morphs ->
                    require(morphs.length() <= 1_000)
                    (0 until morphs.length()).map { i -> val m = morphs.getJSONObject(i).let { mo ->
                        val mn = mo.getJSONArray("nodes"); require(mn.length() <= 4096)
                        MotionMorphKey(mo.getLong("time"), (0 until mn.length()).map { decodeNode(mn.getJSONArray(it)) }) }
                        // From here on, absent keys fall back to defaults: tangent true, glow 0,
                        // locked false, no cues, turnOnReturn and evenOdd false, and no boolean
                        // sources. A cue without an id gets its index plus one, so the first
                        // becomes 1.
                        m } } ?: emptyList(), if (o.isNull("followPath")) null else o.getLong("followPath"),
                        o.optBoolean("tangent", true), if (o.isNull("fillEnd")) null else o.getInt("fillEnd"),
                        o.optDouble("glow", 0.0).toFloat(), o.optBoolean("locked", false),
                        o.optJSONArray("cues")?.let { cues -> require(cues.length() <= 100)
                            (0 until cues.length()).map { i -> cues.getJSONObject(i).let { cue ->
                                MotionCue(MotionProperty.valueOf(cue.getString("property")),
                                    cue.getLong("start"), cue.getLong("duration"), cue.getDouble("from").toFloat(),
                                    cue.getDouble("to").toFloat(), Easing.valueOf(cue.getString("easing")),
                                    CueRepeat.valueOf(cue.getString("repeat")), cue.optLong("id", i + 1L)) } }
                        } ?: emptyList(), o.optBoolean("turnOnReturn", false),
                        o.optBoolean("evenOdd", false),
                        o.optJSONArray("booleanSources")?.let { values -> require(values.length() <= 2)
                            (0 until values.length()).map { values.getLong(it) } } ?: emptyList()) },
                if (root.isNull("cameraId")) null else root.getLong("cameraId"),
                root.optJSONObject("audio")?.let {
                    // A present audio object must carry all four fields, or decode throws. The
                    // finished scene then goes through validate, the same check save runs first.
                    MotionAudio(it.getString("key"), it.getLong("start"), it.getLong("trim"), it.getDouble("volume").toFloat())
                },
                root.optBoolean("motionBlur", false)).also { it.validate() }
        }
    }
}
