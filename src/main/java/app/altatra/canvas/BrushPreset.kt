package app.altatra.canvas

import app.altatra.brushes.BrushCatalog

/**
 * A user-defined brush preset: a named set of brush settings on top of a
 * catalog brush.
 */
data class BrushPreset(
    val id: String,
    val name: String,
    val base: String,        // id of a brush in BrushCatalog
    val size: Float,
    val opacity: Float,
    val smoothing: Int,
) {
    companion object {
        fun validated(
            id: String,
            name: String,
            base: String,
            size: Float,
            opacity: Float,
            smoothing: Int,
        ): BrushPreset? {
            // Rejects blank id or name, an unknown base brush and NaN or infinite size or opacity
            // rather than clamping them.
            if (id.isBlank() || name.trim().isBlank() || BrushCatalog.all.none { it.id == base } ||
                !size.isFinite() || !opacity.isFinite()
            ) return null
            // Accepted values are clamped and truncated instead of rejected, e.g. size 250 becomes
            // 100 and opacity 0 becomes 0.05.
            return BrushPreset(
                id.take(80),
                name.trim().take(40),
                base,
                size.coerceIn(1f, 100f),
                opacity.coerceIn(.05f, 1f),
                smoothing.coerceIn(0, 5),
            )
        }
    }
}
