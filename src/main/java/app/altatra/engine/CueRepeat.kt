package app.altatra.engine

/** How a cue repeats. */
enum class CueRepeat { Once, PingPong, Loop }
