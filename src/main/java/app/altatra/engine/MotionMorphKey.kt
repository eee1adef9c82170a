package app.altatra.engine

/** One key of an object's node morph: the object's node list at `timeMs` on the timeline. */
data class MotionMorphKey(val timeMs: Long, val nodes: List<VectorNode>)
