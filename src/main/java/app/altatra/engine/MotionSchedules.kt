package app.altatra.engine

/**
 * Pure schedule math — which cue governs a property at a time, and its
 * effective value.
 */
object MotionSchedules {
    /** The cue that governs [p] at [time]: the latest cue starting at or before it, else the earliest. */
    fun cue(o: MotionObject, p: MotionProperty, time: Long): MotionCue? {
        val cues = o.cues.filter { it.property == p }.sortedBy { it.startMs }
        // Before the first cue's start, that first cue still governs instead of leaving no value.
        return cues.lastOrNull { it.startMs <= time } ?: cues.firstOrNull()
    }

    /** The governing cue's effective value at [time], or null when no cue governs the property. */
    fun value(o: MotionObject, p: MotionProperty, time: Long): Float? = cue(o, p, time)?.at(time)
}
