package app.altatra.engine

/**
 * An audio track referenced by [key]; [startMs]/[trimMs]/[volume] adjust
 * how it plays.
 */
data class MotionAudio(
    val key: String,
    val startMs: Long = 0L,
    val trimMs: Long = 0L,
    val volume: Float = 1f,
)
