package app.altatra.engine

import kotlin.math.min

/**
 * Node morph of a motion object at a point on the timeline. No morphs → base
 * nodes; before the first / after the last key → that key's nodes; between two keys
 * → lerp at the eased time fraction, pairing nodes in order up to the shorter list.
 */
internal object MotionMorphs {
    fun nodes(motion: MotionObject, time: Long): List<VectorNode> {
        val keys = motion.morphs.sortedBy { it.timeMs }
        if (keys.isEmpty()) return motion.nodes
        if (time <= keys.first().timeMs) return keys.first().nodes
        if (time >= keys.last().timeMs) return keys.last().nodes
        // Times strictly inside the first and last key leave a later key with timeMs > time, so
        // indexOfFirst is at least 1 and index is never negative.
        val index = keys.indexOfFirst { it.timeMs > time } - 1
        val a = keys[index]; val b = keys[index + 1]
        // Equal key times are caught by the bounds checks above, so the divisor is positive; e.g.
        // keys at 100 and 300, time 150 → fraction 0.25 before easing.
        val eased = Easing.EaseInOut.apply(
            (time - a.timeMs).toFloat() / (b.timeMs - a.timeMs),
        )
        val from = a.nodes; val to = b.nodes
        val j = from.iterator(); val k = to.iterator()
        return buildList(min(from.size, to.size)) {
            while (j.hasNext() && k.hasNext()) {
                val p = j.next(); val q = k.next()
                // Id, kind and contour come from the earlier key; only positions and handles
                // blend.
                add(VectorNode(p.id,
                    p.x + (q.x - p.x) * eased, p.y + (q.y - p.y) * eased,
                    p.inX + (q.inX - p.inX) * eased, p.inY + (q.inY - p.inY) * eased,
                    p.outX + (q.outX - p.outX) * eased, p.outY + (q.outY - p.outY) * eased,
                    p.nodeKind, p.contour))
            }
        }
    }
}
