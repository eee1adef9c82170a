package app.altatra.doc

/** Snapshot of a document's state. */
data class DocSnapshot(
    val meta: DrawingMeta,
    val layers: List<Layer>,
    val marks: List<Mark>,
    val frames: List<Long>,
    val fps: Int,
    val holds: Map<Long, Int>,
    val loop: String,
    val cues: Map<Long, String>,
    val musicName: String?,
    val musicVolume: Float,
    val musicKey: String?,
)
