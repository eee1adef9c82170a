package app.altatra.engine

/**
 * Holds one property's keys; at interpolates between the neighbouring keys, and put returns a copy
 * in which a key at the same time is replaced.
 */
data class MotionTrack(val property: MotionProperty, val keys: List<MotionKey>) {
    /** The requested time is clamped to the authored span; with no keys, [fallback] is returned. */
    fun at(timeMs: Long, fallback: Float): Float {
        val sorted = keys.sortedBy { it.timeMs }
        if (sorted.isEmpty()) return fallback
        if (timeMs <= sorted.first().timeMs) return sorted.first().value
        if (timeMs >= sorted.last().timeMs) return sorted.last().value
        val i = sorted.indexOfFirst { it.timeMs > timeMs }
        val a = sorted[i - 1]
        val b = sorted[i]
        // Because a.timeMs <= timeMs < b.timeMs, the divisor is never zero; keys at 0 and 400 with
        // time 100 give f = 0.25, shaped by key a's curve.
        val f = (timeMs - a.timeMs).toFloat() / (b.timeMs - a.timeMs)
        return a.value + (b.value - a.value) * MotionCurves.apply(a, f)
    }

    fun put(key: MotionKey): MotionTrack = copy(keys = (keys.filter { it.timeMs != key.timeMs } + key).sortedBy { it.timeMs })
}
