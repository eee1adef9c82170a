package app.altatra.doc

/** A named, composite-able layer. */
data class Layer(
    val id: Long,
    val name: String,
    val visible: Boolean = true,
    val opacity: Float = 1f,
    val blend: LayerBlend = LayerBlend.Normal,
    val allFrames: Boolean = false,
    val clipped: Boolean = false,
    val alphaLocked: Boolean = false,
)
