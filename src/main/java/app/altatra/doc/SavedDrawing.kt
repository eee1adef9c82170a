package app.altatra.doc

/** A drawing as persisted to storage, plus its sound-cue points. */
class SavedDrawing(
    val meta: DrawingMeta,
    val layers: List<Layer>,
    val marks: List<Mark>,
    val frames: List<Long>,
    val fps: Int,
    val holds: Map<Long, Int> = emptyMap(),
    val loop: String = "Loop",   // playback-repeat mode
    val cues: Map<Long, String> = emptyMap(),
    val musicName: String? = null,   // background music
    val musicVolume: Float = 0.6f,
    val musicKey: String? = null,
)
