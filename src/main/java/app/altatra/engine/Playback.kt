package app.altatra.engine

/**
 * Resolves an exposure sheet into the on-screen frame sequence for playback.
 */
object Playback {
    /**
     * The ordered list of **frame indices** to play for [holds] (one hold count per frame) in
     * [mode]. Other modes play in document order; [LoopMode.PingPong] runs forward then
     * backward without repeating the two endpoints (forward `0..n-1`, backward back down to but
     * excluding frame `0`), so the seam is smooth and nothing doubles. A hold of `h` shows that
     * frame for `h` consecutive beats (at least one). Empty when there are no frames.
     */
    fun sequence(holds: List<Int>, mode: LoopMode): List<Int> {
        val forward = buildList { holds.forEachIndexed { i, h -> repeat(h.coerceAtLeast(1)) { add(i) } } }
        // With fewer than three frames there is no interior frame to run back through, so
        // ping-pong equals forward.
        if (mode != LoopMode.PingPong || holds.size < 3) return forward
        val backward = buildList {
            // Runs from the second-to-last frame down to frame 1, skipping both endpoints so
            // neither repeats at the turn.
            for (i in holds.size - 2 downTo 1) repeat(holds[i].coerceAtLeast(1)) { add(i) }
        }
        return forward + backward
    }
}
