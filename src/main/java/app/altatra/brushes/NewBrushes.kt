/*
 * Declares a fixed catalogue of effect brushes as BrushSpec values, each pairing an id, display
 * name, blurb, category and default size with an effect key and a live flag. Every entry hands
 * BrushSpec the same stock marker brush family through its trailing lambda, so entries differ only
 * in metadata and effect key. PremiumLiveBrushes reads this list and derives its variants from the
 * entries marked live, so edits to live entries here carry over to those variants. All ids are
 * distinct, and any duplicate added here would also appear among the derived "_v2" ids.
 */
package app.altatra.brushes

import androidx.ink.brush.StockBrushes

/**
 * Thirty-two effect brushes, all individually selectable
 * across natural, airbrush, glow, decorative, and live-motion families.
 */
object NewBrushes {
    /**
     * The list holds twenty-four still brushes followed by eight Live-category brushes, and live
     * is true for exactly those eight. Each effect key is the id without its "fx_" prefix and
     * "_v1" suffix; for example, "fx_live_ants_v1" gives "live_ants". Every id ends in "_v1"
     * because PremiumLiveBrushes removes that suffix before adding "_v2", so a live id without it
     * would keep its full text, as "fx_x" becomes "fx_x_v2". fixedColor and alphaScale are not
     * passed, so each entry takes BrushSpec's defaults for them, and the derived variants keep
     * this list's order.
     */
    val specs: List<BrushSpec> = listOf(
        BrushSpec("fx_graphite_v1", "Graphite Grain", "Fine broken graphite texture", BrushCategory.Natural, 8.0f, effect = "graphite", live = false) { StockBrushes.marker() },
        BrushSpec("fx_charcoal_v1", "Charcoal Stick", "Smoky grain and broad shadow", BrushCategory.Natural, 26.0f, effect = "charcoal", live = false) { StockBrushes.marker() },
        BrushSpec("fx_chalk_v1", "Soft Chalk", "Dusty scattered chalk grains", BrushCategory.Natural, 20.0f, effect = "chalk", live = false) { StockBrushes.marker() },
        BrushSpec("fx_pastel_v1", "Oil Pastel", "Waxy colour with rough pigment", BrushCategory.Natural, 24.0f, effect = "pastel", live = false) { StockBrushes.marker() },
        BrushSpec("fx_bristles_v1", "Dry Bristles", "Eleven distinct paint strands", BrushCategory.Natural, 24.0f, effect = "bristles", live = false) { StockBrushes.marker() },
        BrushSpec("fx_splatter_v1", "Ink Splatter", "Deterministic flying ink droplets", BrushCategory.Decor, 20.0f, effect = "splatter", live = false) { StockBrushes.marker() },
        BrushSpec("fx_hatching_v1", "Cross Hatch", "Even diagonal ink hatches", BrushCategory.Decor, 20.0f, effect = "hatching", live = false) { StockBrushes.marker() },
        BrushSpec("fx_stipple_v1", "Stipple Shade", "Fine dotted shading", BrushCategory.Natural, 24.0f, effect = "stipple", live = false) { StockBrushes.marker() },
        BrushSpec("fx_lightning_v1", "Lightning Bolt", "Jagged electric white-core trail", BrushCategory.Glow, 18.0f, effect = "lightning", live = false) { StockBrushes.marker() },
        BrushSpec("fx_gouache_v1", "Gouache Streak", "Opaque paint with pigment streaks", BrushCategory.Natural, 28.0f, effect = "gouache", live = false) { StockBrushes.marker() },
        BrushSpec("fx_bleed_v1", "Bleeding Ink", "Dark ink with soft feathered edge", BrushCategory.Natural, 22.0f, effect = "bleed", live = false) { StockBrushes.marker() },
        BrushSpec("fx_spray_v1", "Atomizer Spray", "Scattered fine spray particles", BrushCategory.Airbrush, 34.0f, effect = "spray", live = false) { StockBrushes.marker() },
        BrushSpec("fx_mist_v1", "Velvet Mist", "Translucent clouds and drifting grain", BrushCategory.Airbrush, 40.0f, effect = "mist", live = false) { StockBrushes.marker() },
        BrushSpec("fx_gradient_v1", "Aurora Ribbon", "Violet-to-coral colour ribbon", BrushCategory.Glow, 22.0f, effect = "gradient", live = false) { StockBrushes.marker() },
        BrushSpec("fx_duotone_v1", "Duotone Split", "Two colours running side by side", BrushCategory.Decor, 20.0f, effect = "duotone", live = false) { StockBrushes.marker() },
        BrushSpec("fx_iridescent_v1", "Iridescent Turn", "Colour follows your drawing direction", BrushCategory.Glow, 20.0f, effect = "iridescent", live = false) { StockBrushes.marker() },
        BrushSpec("fx_heat_v1", "Ember Trail", "A warm yellow-to-red trail", BrushCategory.Glow, 22.0f, effect = "heat", live = false) { StockBrushes.marker() },
        BrushSpec("fx_beads_v1", "Pearl Chain", "Shaded beads threaded on a line", BrushCategory.Decor, 24.0f, effect = "beads", live = false) { StockBrushes.marker() },
        BrushSpec("fx_stitches_v1", "Hand Stitch", "Cross-stitches along your path", BrushCategory.Decor, 18.0f, effect = "stitches", live = false) { StockBrushes.marker() },
        BrushSpec("fx_twist_v1", "Silk Twist", "Alternating shaded ribbon faces", BrushCategory.Decor, 24.0f, effect = "twist", live = false) { StockBrushes.marker() },
        BrushSpec("fx_vine_v1", "Leafy Vine", "Stem with alternating curved leaves", BrushCategory.Decor, 24.0f, effect = "vine", live = false) { StockBrushes.marker() },
        BrushSpec("fx_stars_v1", "Galaxy Stars", "Rotating five-point star trail", BrushCategory.Decor, 28.0f, effect = "stars", live = false) { StockBrushes.marker() },
        BrushSpec("fx_washi_v1", "Star Washi Tape", "Translucent band with a star pattern", BrushCategory.Decor, 32.0f, effect = "washi", live = false) { StockBrushes.marker() },
        BrushSpec("fx_rope_v1", "Braided Rope", "Highlighted rope with diagonal strands", BrushCategory.Decor, 24.0f, effect = "rope", live = false) { StockBrushes.marker() },
        BrushSpec("fx_live_snake_v1", "Live Snake", "A tapered snake travels your path", BrushCategory.Live, 24.0f, effect = "live_snake", live = true) { StockBrushes.marker() },
        BrushSpec("fx_live_slither_v1", "Live Slither", "A ribbon keeps wriggling sideways", BrushCategory.Live, 18.0f, effect = "live_slither", live = true) { StockBrushes.marker() },
        BrushSpec("fx_live_ants_v1", "Marching Dashes", "Dashes continuously flow along the line", BrushCategory.Live, 18.0f, effect = "live_ants", live = true) { StockBrushes.marker() },
        BrushSpec("fx_live_pulse_v1", "Flow Pulse", "A moving highlight runs through ink", BrushCategory.Live, 20.0f, effect = "live_pulse", live = true) { StockBrushes.marker() },
        BrushSpec("fx_live_rainbow_v1", "Rainbow Flow", "All colours flow continuously", BrushCategory.Live, 22.0f, effect = "live_rainbow", live = true) { StockBrushes.marker() },
        BrushSpec("fx_live_twinkle_v1", "Twinkle Stars", "Fixed stars grow and shimmer", BrushCategory.Live, 28.0f, effect = "live_twinkle", live = true) { StockBrushes.marker() },
        BrushSpec("fx_live_bubbles_v1", "Rising Bubbles", "Colourful bubbles float and fade", BrushCategory.Live, 26.0f, effect = "live_bubbles", live = true) { StockBrushes.marker() },
        BrushSpec("fx_live_flame_v1", "Dancing Flame", "Flame tongues dance above your stroke", BrushCategory.Live, 24.0f, effect = "live_flame", live = true) { StockBrushes.marker() },
    )
}
