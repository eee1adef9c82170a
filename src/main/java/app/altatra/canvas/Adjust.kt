package app.altatra.canvas

import app.altatra.engine.Filters

// Palettes for the Gradient Map adjustment (ARGB stops).
val GradientPresets: List<Pair<String, IntArray>> = listOf(
    "Sunset" to intArrayOf(0xFF2B0B3F.toInt(), 0xFFB0306A.toInt(), 0xFFFF8A3D.toInt(), 0xFFFFE29A.toInt()),
    "Neon" to intArrayOf(0xFF0B0630.toInt(), 0xFF6A2CFF.toInt(), 0xFFFF2E9A.toInt(), 0xFF7CF7FF.toInt()),
    "Ocean" to intArrayOf(0xFF021B2E.toInt(), 0xFF0C5C8A.toInt(), 0xFF3EDCF2.toInt(), 0xFFE9FFFF.toInt()),
    "Vintage" to intArrayOf(0xFF2A1A12.toInt(), 0xFF7A5230.toInt(), 0xFFD9B27C.toInt(), 0xFFFFF4DC.toInt()),
    "Mono" to intArrayOf(0xFF000000.toInt(), 0xFFFFFFFF.toInt()),
)

/**
 * One adjustment: a parametric filter whose parameters are kept so it can be
 * applied again to pixels with different settings.
 */
data class Adjust(
    val kind: AdjustKind,
    val hue: Float = 0f,          // HueSat
    val saturation: Float = 0f,   // HueSat
    val brightness: Float = 0f,   // HueSat
    val blur: Float = 8f,         // Blur: radius before scaling
    val gradient: Int = 0,        // GradientMap: preset index
    val mix: Float = 1f,          // GradientMap: amount
    val contrast: Float = .2f,    // Contrast: amount
) {
    /**
     * Render this adjustment onto [px] (a [w] x [h] raster). The blur radius is
     * multiplied by [scale].
     */
    fun apply(px: IntArray, w: Int, h: Int, scale: Float): IntArray = when (kind) {
        // Only the fields matching kind are read; the others keep their defaults and are ignored.
        AdjustKind.HueSat -> Filters.hsb(px, hue, saturation, brightness)
        // Radius is truncated toward zero, so blur 8 at scale 0.1 gives 0.
        AdjustKind.Blur -> Filters.blur(px, w, h, (blur * scale).toInt())
        // gradient must be a valid index into GradientPresets; an out-of-range value throws here.
        AdjustKind.GradientMap -> Filters.gradientMap(px, GradientPresets[gradient].second, mix)
        AdjustKind.Contrast -> Filters.contrast(px, contrast)
    }
}
