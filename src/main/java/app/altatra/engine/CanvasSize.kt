package app.altatra.engine

/** The canvas size in pixels. */
data class CanvasSize(val width: Int, val height: Int) {
    /** Total pixel count. */
    val pixels: Long get() = width.toLong() * height

    companion object {
        /**
         * 4096×4096 passes each side check but exceeds this cap, so both limits apply.
         */
        const val MAX_PIXELS = 12_000_000L   // ~3000×4000

        fun valid(width: Int, height: Int): Boolean =
            width in 64..4096 && height in 64..4096 && width.toLong() * height <= MAX_PIXELS
    }
}
