/*
 * Builds one "_v2" spec per live entry of NewBrushes.specs, copying category, size, colour and
 * alpha, and appending "_v2" to both the id stem and the effect key.
 */
package app.altatra.brushes

import androidx.ink.brush.StockBrushes

/** "_v2" variants of every live brush from [NewBrushes]. */
object PremiumLiveBrushes {
    /**
     * Eight live sources yield eight variants in the same order; only snake, ants and rainbow get
     * new blurbs, and only ants is renamed.
     */
    val specs: List<BrushSpec> = NewBrushes.specs.filter { it.live }.map { source ->
        val stablePrefix = source.id.removeSuffix("_v1")
        BrushSpec(
            id = "${stablePrefix}_v2",
            name = if (source.id == "fx_live_ants_v1") "Marching Ants" else source.name,
            blurb = when (source.id) {
                "fx_live_snake_v1" -> "A scaled snake wriggles along your line"
                "fx_live_ants_v1" -> "Tiny ants march along your line"
                "fx_live_rainbow_v1" -> "Silky spectrum bands with travelling glints"
                else -> source.blurb
            },
            category = source.category,
            defaultSize = source.defaultSize,
            fixedColor = source.fixedColor,
            alphaScale = source.alphaScale,
            effect = "${source.effect}_v2",
            live = true,
        ) { StockBrushes.marker() }
    }
}
