package app.altatra.engine

/** Playback modes, each with a display [label]. */
enum class LoopMode(val label: String) {
    /**
     * The declaration order is the order shown in any UI listing these modes.
     */
    Loop("Loop"),
    PingPong("Ping-pong"),
    Once("Once"),
}
