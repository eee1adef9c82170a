package app.altatra.doc

/** Sentinel frame id meaning every frame rather than a single frame. */
const val ALL_FRAMES = -1L

/** Default drawing page (paper) colours. */
val PaperColors: List<Int> = listOf(
    0xFFFFFFFF.toInt(), 0xFFFFF8EC.toInt(), 0xFFF3EEFF.toInt(), 0xFFE9F7FF.toInt(),
    0xFF1A1442.toInt(), 0xFF0E0E14.toInt(), 0xFF22303F.toInt(), 0xFF2B1730.toInt(),
)
