package app.altatra.engine

/** A layer with an optional parent and mask by id, carrying every timeline property. */
data class MotionObject(
    val id: Long,
    val name: String,
    val kind: VectorKind = VectorKind.Path,
    val nodes: List<VectorNode> = emptyList(),
    val closed: Boolean = false,
    val fill: Int = 0,
    val stroke: Int = 0xFF8B5CF6.toInt(),
    val strokeWidth: Float = 6f,
    val width: Float = 160f,
    val height: Float = 120f,
    val text: String = "",
    val parent: Long? = null,
    val mask: Long? = null,
    val x: Float = 0f, val y: Float = 0f, val rotation: Float = 0f,
    val scaleX: Float = 1f, val scaleY: Float = 1f, val opacity: Float = 1f,
    val pivotX: Float = 0f, val pivotY: Float = 0f,
    val visible: Boolean = true,
    val tracks: List<MotionTrack> = emptyList(),
    /** Time-stamped path-morph keys for this object's outline. */
    val morphs: List<MotionMorphKey> = emptyList(),
    val followPath: Long? = null,
    val tangent: Boolean = true,
    /** Optional second fill color for a gradient from [fill] to this color; `null` means a single
     *  static color. */
    val fillEnd: Int? = null,
    /** Base value of the [MotionProperty.Glow] property. */
    val glow: Float = 0f,
    val locked: Boolean = false,
    /** Timeline cues carried with this object. */
    val cues: List<MotionCue> = emptyList(),
    val turnOnReturn: Boolean = false,
    /** True composites the compound path under the even-odd rule, false keeps every node's own winding. */
    val evenOdd: Boolean = false,
    /** The source layer ids a boolean compound was composed from. */
    val booleanSources: List<Long> = emptyList(),
) {
    /** The animated value of any property at [time], sampled from its schedule first, then its
     *  track, then fallback to the static base field. */
    fun value(property: MotionProperty, time: Long): Float {
        // A schedule result wins outright and the track is not consulted. A null result falls
        // through to the track.
        MotionSchedules.value(this, property, time)?.let { return it }
        // Only the first track for the property is used. The base value is passed in as the
        // default for times the track does not cover.
        return tracks.firstOrNull { it.property == property }?.at(time, base(property)) ?: base(property)
    }

    /**
     * Properties without a stored field get fixed defaults: Reveal is 1, GradientAngle is 45, and
     * the others are 0.
     */
    fun base(p: MotionProperty): Float = when (p) {
        MotionProperty.X -> x
        MotionProperty.Y -> y
        MotionProperty.Rotation -> rotation
        MotionProperty.ScaleX -> scaleX
        MotionProperty.ScaleY -> scaleY
        MotionProperty.Opacity -> opacity
        MotionProperty.Reveal -> 1f
        MotionProperty.Progress, MotionProperty.Hue -> 0f
        MotionProperty.GradientAngle -> 45f
        MotionProperty.Glow -> glow
        MotionProperty.Blur, MotionProperty.Shadow -> 0f
    }

    fun keyed(p: MotionProperty, time: Long, value: Float, easing: Easing = Easing.EaseInOut): MotionObject {
        // Rejects negative times and NaN or infinite values before anything is stored.
        require(time >= 0 && value.isFinite())
        val t = tracks.firstOrNull { it.property == p } ?: MotionTrack(p, emptyList())
        // Drops any existing track for this property and appends the updated one, so the list
        // keeps at most one track per property. That track moves to the end of the list.
        return copy(tracks = tracks.filterNot { it.property == p } + t.put(MotionKey(time, value, easing)))
    }
}
