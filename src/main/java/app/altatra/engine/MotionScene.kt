/*
 * Describes one animated scene, meaning its canvas size, duration, frame rate, background,
 * objects, optional camera and optional audio, and checks it against fixed limits. Edits go
 * through replace, which swaps in one object by id and validates the resulting copy. validate
 * checks scene-wide bounds first. It then checks each object's references, parent and path chains,
 * morph keyframes, cues and tracks. Any breach throws IllegalArgumentException from require.
 */
package app.altatra.engine

import kotlin.math.abs
import kotlin.math.round

data class MotionScene(
    val id: String,
    val title: String,
    val width: Int = 1080,
    val height: Int = 1080,
    val durationMs: Long = 4_000,
    val fps: Int = 24,
    val background: Int = 0xFF11102B.toInt(),
    val objects: List<MotionObject> = emptyList(),
    val cameraId: Long? = null,
    val audio: MotionAudio? = null,
    val motionBlur: Boolean = false,
) {
    /**
     * If no object has obj.id, the list is unchanged, but the copy is still validated.
     */
    fun replace(obj: MotionObject): MotionScene =
        copy(objects = objects.map { if (it.id == obj.id) obj else it }).also { it.validate() }

    fun validate() {
        require(width in 64..4096 && height in 64..4096)
        require(durationMs in 100..180_000 && fps in 1..60)
        audio?.let { require(it.key.matches(Regex("[A-Za-z0-9_-]{1,80}")) && it.startMs in 0..durationMs && it.trimMs in 0..180_000 && it.volume in 0f..1f) }
        require(objects.size <= 500)
        // Unique ids make associateBy lossless, so every later lookup by id is unambiguous.
        require(objects.map { it.id }.distinct().size == objects.size)
        val byId = objects.associateBy { it.id }
        // An unknown camera id gives a null kind and fails, just like an id naming a non-camera
        // object.
        cameraId?.let { require(byId[it]?.kind == VectorKind.Camera) }
        objects.forEach { obj ->
            require(obj.booleanSources.size <= 2 && obj.booleanSources.distinct().size == obj.booleanSources.size && obj.id !in obj.booleanSources)
            require(obj.nodes.all { it.contour >= 0 })
            require(obj.nodes.size <= 4096 && obj.strokeWidth in 0f..300f && obj.glow in 0f..60f)
            // The abs(...) <= Float.MAX_VALUE test rejects infinities, and it also rejects NaN
            // because any comparison with NaN is false.
            require(listOf(obj.width, obj.height, obj.x, obj.y, obj.rotation, obj.scaleX, obj.scaleY, obj.opacity, obj.pivotX, obj.pivotY).all { abs(it) <= Float.MAX_VALUE })
            require(obj.nodes.all { listOf(it.x, it.y, it.inX, it.inY, it.outX, it.outY).all { value -> abs(value) <= Float.MAX_VALUE } })
            require(obj.nodes.map { it.id }.distinct().size == obj.nodes.size)
            require(obj.parent == null || byId.containsKey(obj.parent))
            obj.mask?.let { require(byId.containsKey(it) && it != obj.id) }
            obj.followPath?.let {
                // The followed object must be a Path with at most one contour, and an object that
                // follows a path may not also have a parent.
                require(byId.containsKey(it) && it != obj.id && obj.parent == null && byId.getValue(it).kind == VectorKind.Path && byId.getValue(it).nodes.map { node -> node.contour }.distinct().size <= 1)
            }
            // Walk the parent / follow-path chain and reject any object reached twice.
            val seen = mutableSetOf(obj.id)
            // The chain follows parent when it is set, otherwise followPath. An id missing from
            // byId ends the walk. For example, if A has parent B and B has parent A, then seen
            // holds {A, B} and adding A fails.
            var current = obj.parent ?: obj.followPath
            while (current != null) {
                require(seen.add(current)) { "Parent cycle" }
                current = byId[current]?.let { it.parent ?: it.followPath }
            }
            require(obj.morphs.size <= 1_000)
            require(obj.morphs.map { it.timeMs }.distinct().size == obj.morphs.size)
            obj.morphs.forEach { keyframe ->
                require(keyframe.timeMs in 0..durationMs)
                // Each keyframe must list the same node ids and contours, in the same order, as
                // the object's own nodes.
                require(keyframe.nodes.map { it.id } == obj.nodes.map { it.id })
                require(keyframe.nodes.map { it.contour } == obj.nodes.map { it.contour })
                require(keyframe.nodes.all { node -> listOf(node.x, node.y, node.inX, node.inY, node.outX, node.outY).all { value -> abs(value) <= Float.MAX_VALUE } })
            }
            require(obj.cues.size <= 100)
            require(obj.cues.map { it.id }.distinct().size == obj.cues.size)
            // On one property, a Once cue occupies start to start+duration, while a Loop cue holds
            // until the scene ends. For example, a Once cue at 500 lasting 1000 forces the next
            // cue to start at 1500 or later. Any cue after a Loop cue fails.
            obj.cues.groupBy { it.property }.values.forEach { cues ->
                cues.sortedBy { it.startMs }.zipWithNext().forEach { (a, b) ->
                    require((if (a.repeat == CueRepeat.Once) a.startMs + a.durationMs else durationMs) <= b.startMs)
                }
            }
            obj.cues.forEach { cue ->
                require(cue.property in MotionCue.properties && cue.startMs >= 0 && cue.durationMs > 0 && cue.startMs <= durationMs && cue.durationMs <= durationMs - cue.startMs)
                require(abs(cue.from) <= Float.MAX_VALUE && abs(cue.to) <= Float.MAX_VALUE)
                require(obj.tracks.none { it.property == cue.property })
                // Non-rotation values must lie in 0..1, except that a looping Progress cue may
                // have a larger to.
                if (cue.property != MotionProperty.Rotation) require(cue.from in 0f..1f && (cue.property == MotionProperty.Progress && cue.repeat == CueRepeat.Loop || cue.to in 0f..1f))
                require(cue.property != MotionProperty.Progress || obj.followPath != null)
                // A looping cue must cover whole laps of a closed path or whole turns of rotation.
                if (cue.repeat == CueRepeat.Loop) {
                    // The path must be closed and the span a whole number of laps from 1 to 100,
                    // e.g. from 0 to 3 is three laps.
                    val pathLoop = cue.property == MotionProperty.Progress && obj.followPath?.let(byId::get)?.closed == true && abs(cue.to - cue.from) in 1f..100f && abs((cue.to - cue.from) - round(cue.to - cue.from)) < .00001f
                    // The span must be a nonzero whole multiple of 360, so 0 to 720 passes and 0
                    // to 540 fails.
                    require(pathLoop || cue.property == MotionProperty.Rotation && abs(cue.to - cue.from) > 0f && abs((cue.to - cue.from) / 360f - round((cue.to - cue.from) / 360f)) < .00001f)
                }
            }
            require(obj.tracks.map { it.property }.distinct().size == obj.tracks.size)
            obj.tracks.forEach { track ->
                require(track.keys.size <= 2_000)
                require(track.keys.map { it.timeMs }.distinct().size == track.keys.size)
                track.keys.forEach { key ->
                    require(key.timeMs in 0..durationMs && abs(key.value) <= Float.MAX_VALUE)
                    key.curve?.let { curve ->
                        require(curve.size == 4 && curve.all { abs(it) <= Float.MAX_VALUE } && curve[0] in 0f..1f && curve[2] in 0f..1f && curve[1] in -2f..3f && curve[3] in -2f..3f)
                    }
                }
            }
        }
    }
}
