/*
 * Defines the app's brush set as one list of BrushSpec entries and resolves brush ids to specs.
 * Each entry pairs display metadata and a default width with a lambda that yields an androidx.ink
 * BrushFamily. Custom families are built from small private helpers: coat wraps a tip with opacity
 * and self-overlap paint, pressure and speed create input-driven behaviors, and taper narrows
 * width to 0.35 over the first and last 2.5 brush sizes of a stroke. The family helper joins coats
 * and appends the stock prediction fade-out behavior to every tip. Families taken straight from
 * StockBrushes do not pass through it. Lookups use an id map built once from the combined list and
 * fall back to the spec with id ink.
 */
package app.altatra.brushes

import android.graphics.Color as AndroidColor
import androidx.ink.brush.BrushBehavior
import androidx.ink.brush.BrushCoat
import androidx.ink.brush.BrushFamily
import androidx.ink.brush.BrushPaint
import androidx.ink.brush.BrushTip
import androidx.ink.brush.ColorFunction
import androidx.ink.brush.InputToolType
import androidx.ink.brush.SelfOverlap
import androidx.ink.brush.StockBrushes

/** Catalog of every brush, looked up by id. */
object BrushCatalog {

    /**
     * Built-in specs come first, then the NewBrushes, LivePacks and PremiumLiveBrushes lists in
     * that order. Each family is passed as a lambda, not as a built BrushFamily. Distance-driven
     * behaviors here count brush sizes traveled. Rainbow maps 0 to 30 sizes onto a hue offset of 0
     * to 2π with REPEAT, so 15 and 45 sizes both give π. Sparkle's pulse maps 0 to 7.3 sizes onto
     * a size of 0.35 to 1.15 with MIRROR, so it peaks at 7.3 and returns to 0.35 by 14.6. Crayon
     * turns each stamp by the stroke direction.
     */
    val all: List<BrushSpec> = listOf(
        BrushSpec(
            id = "pencil",
            name = "Pencil",
            description = "Light & sketchy",
            category = BrushCategory.Sketch,
            width = 4f,
            family = {
                // Tapered tip; pressure drives both size and opacity.
                family(
                    coat(
                        BrushTip(
                            behaviors = taper + pressure(
                                BrushBehavior.Target.SIZE_MULTIPLIER, 0.4f, 1.1f,
                            ) + pressure(BrushBehavior.Target.OPACITY_MULTIPLIER, 0.35f, 0.9f),
                        ),
                        opacity = 0.85f,
                    ),
                )
            },
        ),
        BrushSpec(
            id = "fineliner",
            name = "Fine Liner",
            description = "Clean even line",
            category = BrushCategory.Sketch,
            width = 4f,
            family = { family(coat(BrushTip())) },
        ),
        BrushSpec(
            id = "ink",
            name = "Pressure Ink",
            description = "Classic comic ink",
            category = BrushCategory.Ink,
            width = 8f,
            family = { StockBrushes.pressurePen() },
        ),
        BrushSpec(
            id = "brushpen",
            name = "Brush Pen",
            description = "Bold manga strokes",
            category = BrushCategory.Ink,
            width = 14f,
            family = {
                family(
                    coat(
                        BrushTip(
                            pinch = 0.2f,
                            behaviors = taper + pressure(
                                BrushBehavior.Target.SIZE_MULTIPLIER, 0.25f, 1.25f,
                            ) + speed(BrushBehavior.Target.SIZE_MULTIPLIER, 1.1f, 0.7f),
                        ),
                    ),
                )
            },
        ),
        BrushSpec(
            id = "calligraphy",
            name = "Calligraphy",
            description = "Elegant chisel tip",
            category = BrushCategory.Ink,
            width = 18f,
            family = {
                family(
                    coat(
                        BrushTip(
                            scaleX = 1.0f,
                            scaleY = 0.22f,
                            cornerRounding = 0.25f,
                            rotationDegrees = 45f,
                            behaviors = listOf(
                                pressure(BrushBehavior.Target.SIZE_MULTIPLIER, 0.6f, 1.2f),
                            ),
                        ),
                    ),
                )
            },
        ),
        BrushSpec(
            id = "marker",
            name = "Marker",
            description = "Smooth & solid",
            category = BrushCategory.Paint,
            width = 14f,
            family = { StockBrushes.marker() },
        ),
        BrushSpec(
            id = "watercolor",
            name = "Watercolor Bloom",
            description = "Soft, layers up",
            category = BrushCategory.Paint,
            width = 28f,
            // Same marker shape, paired with the "watercolor" asset.
            assetName = "watercolor",
            family = { StockBrushes.marker() },
        ),
        BrushSpec(
            id = "highlighter",
            name = "Highlighter",
            description = "See-through tint",
            category = BrushCategory.Paint,
            width = 22f,
            opacity = 0.4f,
            family = { StockBrushes.highlighter() },
        ),
        BrushSpec(
            id = "airbrush",
            name = "Soft Airbrush",
            description = "Smooth shading",
            category = BrushCategory.Airbrush,
            width = 40f,
            family = {
                // Layered faint discs that discard self-overlap build up a soft cloud.
                family(
                    coat(BrushTip(scaleX = 1.6f, scaleY = 1.6f), opacity = 0.05f, overlap = SelfOverlap.DISCARD),
                    coat(BrushTip(scaleX = 1.15f, scaleY = 1.15f), opacity = 0.07f, overlap = SelfOverlap.DISCARD),
                    coat(
                        BrushTip(
                            scaleX = 0.7f,
                            scaleY = 0.7f,
                            behaviors = listOf(
                                pressure(BrushBehavior.Target.OPACITY_MULTIPLIER, 0.4f, 1.0f),
                            ),
                        ),
                        opacity = 0.1f,
                        overlap = SelfOverlap.DISCARD,
                    ),
                )
            },
        ),
        BrushSpec(
            id = "neon",
            name = "Neon Glow",
            description = "Vibrant light",
            category = BrushCategory.Glow,
            width = 10f,
            family = {
                family(
                    coat(BrushTip(scaleX = 3.2f, scaleY = 3.2f), opacity = 0.10f, overlap = SelfOverlap.DISCARD),
                    coat(BrushTip(scaleX = 1.9f, scaleY = 1.9f), opacity = 0.22f, overlap = SelfOverlap.DISCARD),
                    coat(BrushTip(behaviors = taper)),
                    BrushCoat(
                        BrushTip(scaleX = 0.35f, scaleY = 0.35f, behaviors = taper),
                        BrushPaint(
                            colorFunctions = listOf(
                                ColorFunction.ReplaceColor.withColorIntArgb(AndroidColor.WHITE),
                            ),
                        ),
                    ),
                )
            },
        ),
        BrushSpec(
            id = "rainbow",
            name = "Rainbow",
            description = "Every color at once",
            category = BrushCategory.Glow,
            width = 14f,
            color = 0xFFFF3B6B.toInt(),
            assetName = "rainbow",
            family = {
                // Hue turns a full circle every 30 brush sizes of travel.
                family(
                    coat(
                        BrushTip(behaviors = taper + BrushBehavior(
                            BrushBehavior.Source.DISTANCE_TRAVELED_IN_MULTIPLES_OF_BRUSH_SIZE,
                            BrushBehavior.Target.HUE_OFFSET_IN_RADIANS,
                            0f,
                            30f,
                            0f,
                            6.2831855f, // 2π
                            BrushBehavior.OutOfRange.REPEAT,
                        )),
                    ),
                )
            },
        ),
        BrushSpec(
            id = "sparkle",
            name = "Sparkle",
            description = "Twinkling stars",
            category = BrushCategory.Glow,
            width = 34f,
            family = {
                val pulse = BrushBehavior(
                    BrushBehavior.Source.DISTANCE_TRAVELED_IN_MULTIPLES_OF_BRUSH_SIZE,
                    BrushBehavior.Target.SIZE_MULTIPLIER,
                    0f,
                    7.3f,
                    0.35f,
                    1.15f,
                    BrushBehavior.OutOfRange.MIRROR,
                )
                // Four-point star = a faint halo, two pinched slivers crossed at 90°,
                // and a small white core.
                family(
                    coat(
                        BrushTip(scaleX = 1.6f, scaleY = 1.6f, particleGapDistanceScale = 1.7f,
                            behaviors = listOf(pulse)),
                        opacity = 0.16f,
                    ),
                    coat(BrushTip(scaleX = 0.32f, scaleY = 1.0f, cornerRounding = 0f, pinch = 1f,
                        particleGapDistanceScale = 1.7f, behaviors = listOf(pulse))),
                    coat(BrushTip(scaleX = 0.32f, scaleY = 1.0f, cornerRounding = 0f, pinch = 1f,
                        rotationDegrees = 90f, particleGapDistanceScale = 1.7f,
                        behaviors = listOf(pulse))),
                    BrushCoat(
                        BrushTip(scaleX = 0.18f, scaleY = 0.18f, particleGapDistanceScale = 1.7f,
                            behaviors = listOf(pulse)),
                        BrushPaint(
                            colorFunctions = listOf(
                                ColorFunction.ReplaceColor.withColorIntArgb(AndroidColor.WHITE),
                            ),
                        ),
                    ),
                )
            },
        ),
        BrushSpec(
            id = "confetti",
            name = "Confetti",
            description = "Party in a stroke",
            category = BrushCategory.Glow,
            width = 12f,
            color = 0xFFFF3B8B.toInt(),
            family = {
                // Each coat scatters flakes with its own spacing and spin rate,
                // and a size wave varies the flakes. Later coats draw on top.
                fun confettiCoat(gap: Float, spin: Float, color: Int?): BrushCoat =
                    BrushCoat(
                        BrushTip(
                            scaleX = 1.0f, scaleY = 0.45f, cornerRounding = 0.2f,
                            particleGapDistanceScale = gap, // bigger = more spread out
                            behaviors = listOf(
                                BrushBehavior(
                                    BrushBehavior.Source.DISTANCE_TRAVELED_IN_MULTIPLES_OF_BRUSH_SIZE,
                                    BrushBehavior.Target.ROTATION_OFFSET_IN_RADIANS,
                                    0f, spin,
                                    0f, 6.2831855f,
                                    BrushBehavior.OutOfRange.REPEAT,
                                ),
                                BrushBehavior(
                                    BrushBehavior.Source.DISTANCE_TRAVELED_IN_MULTIPLES_OF_BRUSH_SIZE,
                                    BrushBehavior.Target.SIZE_MULTIPLIER,
                                    0f, 5.3f,
                                    0.6f, 1.15f,
                                    BrushBehavior.OutOfRange.MIRROR,
                                ),
                            ),
                        ),
                        if (color == null) BrushPaint()
                        else BrushPaint(colorFunctions = listOf(
                            ColorFunction.ReplaceColor.withColorIntArgb(color),
                        )),
                    )
                family(
                    confettiCoat(gap = 2.9f, spin = 3.1f, color = null),                       // brush color
                    confettiCoat(gap = 3.7f, spin = 2.3f, color = 0xFFFFC94D.toInt()),         // gold
                    confettiCoat(gap = 4.3f, spin = 3.7f, color = 0xFF4FD8FF.toInt()),         // blue
                    confettiCoat(gap = 5.3f, spin = 2.9f, color = 0xFF8C6CFF.toInt()),         // purple
                )
            },
        ),
        BrushSpec(
            id = "crayon",
            name = "Crayon",
            description = "Waxy & textured",
            category = BrushCategory.Texture,
            width = 12f,
            family = {
                // Rough, rotating, lightly-pressured stamps.
                family(
                    coat(
                        BrushTip(
                            cornerRounding = 0.4f,
                            pinch = 0.3f,
                            particleGapDistanceScale = 0.12f,
                            behaviors = listOf(
                                BrushBehavior(
                                    BrushBehavior.Source.DIRECTION_IN_RADIANS,
                                    BrushBehavior.Target.ROTATION_OFFSET_IN_RADIANS,
                                    0f,
                                    6.2831855f,
                                    0f,
                                    6.2831855f,
                                ),
                                pressure(BrushBehavior.Target.OPACITY_MULTIPLIER, 0.5f, 1.0f),
                            ),
                        ),
                        opacity = 0.55f,
                    ),
                )
            },
        ),
        BrushSpec(
            id = "dots",
            name = "Polka Dots",
            description = "Fun dotted trail",
            category = BrushCategory.Texture,
            width = 10f,
            family = {
                // A wide particle gap spreads dots out into a dotted line.
                family(coat(BrushTip(particleGapDistanceScale = 1.6f)))
            },
        ),
        BrushSpec(
            id = "dashed",
            name = "Dashed",
            description = "Cut-here lines",
            category = BrushCategory.Texture,
            width = 6f,
            family = { StockBrushes.dashedLine() },
        ),
        BrushSpec(
            id = "pixel",
            name = "Pixel Block",
            description = "Crisp & retro",
            category = BrushCategory.Pixel,
            width = 8f,
            // A square, un-rounded tip draws crisp chunky pixels.
            family = { family(coat(BrushTip(cornerRounding = 0f))) },
        ),
    ) + NewBrushes.specs + LivePacks.specs + PremiumLiveBrushes.specs

    /**
     * Built once, after all, when the object initializes. associateBy keeps the last spec for a
     * repeated id. So an appended spec that reuses a built-in id such as ink replaces that entry
     * in lookups, while all still holds both.
     */
    private val byId = all.associateBy { it.id }

    /**
     * Never fails and never returns null. Any id missing from the map, including an empty or
     * misspelled one, yields the default ink spec. Callers therefore cannot tell a miss from a
     * real request for ink.
     */
    fun get(id: String): BrushSpec = byId[id] ?: default

    /**
     * Declared as a getter, so it reads the map on each access and stores no spec. getValue throws
     * NoSuchElementException if no spec has the id ink; the built-in list supplies one. Because
     * byId keeps the last spec for each id, this returns whichever ink entry comes last in all.
     */
    val default: BrushSpec get() = byId.getValue("ink")
}

/** Thin ends at the start and end of a stroke. */
private val taper: List<BrushBehavior> = listOf(
    BrushBehavior(
        BrushBehavior.Source.DISTANCE_TRAVELED_IN_MULTIPLES_OF_BRUSH_SIZE,
        BrushBehavior.Target.SIZE_MULTIPLIER,
        0f, 2.5f, 0.35f, 1.0f,
    ),
    BrushBehavior(
        BrushBehavior.Source.DISTANCE_REMAINING_IN_MULTIPLES_OF_BRUSH_SIZE,
        BrushBehavior.Target.SIZE_MULTIPLIER,
        2.5f, 0f, 1.0f, 0.35f,
    ),
)

/**
 * Maps normalized pressure from 0 to 1 onto the range from to to for the given target, smoothed
 * over 20 ms. With the pencil's size range of 0.4 to 1.1, half pressure gives 0.75. When
 * stylusOnly is false, the behavior applies to stylus, touch and mouse input; when it is true,
 * only stylus input enables it.
 */
private fun pressure(
    target: BrushBehavior.Target,
    from: Float,
    to: Float,
    stylusOnly: Boolean = false,
): BrushBehavior =
    BrushBehavior(
        BrushBehavior.Source.NORMALIZED_PRESSURE, target, 0f, 1f, from, to,
        responseTimeMillis = 20L,
        enabledToolTypes = if (stylusOnly) setOf(InputToolType.STYLUS)
        else setOf(InputToolType.STYLUS, InputToolType.TOUCH, InputToolType.MOUSE),
    )

/**
 * Maps speed from 0 to 60 brush sizes per second onto the range slow to fast, smoothed over 60 ms.
 * With the brush pen's range of 1.1 to 0.7, 30 sizes per second gives 0.9, so faster strokes draw
 * thinner. No tool types are passed, so the constructor's default applies.
 */
private fun speed(target: BrushBehavior.Target, slow: Float, fast: Float): BrushBehavior =
    BrushBehavior(
        BrushBehavior.Source.SPEED_IN_MULTIPLES_OF_BRUSH_SIZE_PER_SECOND, target, 0f, 60f, slow, fast,
        responseTimeMillis = 60L,
    )

/** Builds a family, adding the prediction fade-out behavior to every coat's tip. */
private fun family(vararg coats: BrushCoat): BrushFamily =
    BrushFamily(
        coats.map { coat ->
            val tip = coat.tip
            // Copies each tip field by position into a new BrushTip because only the behaviors
            // list changes. The argument order must match the BrushTip constructor: most of these
            // parameters are Floats, so swapping two would still compile. The coat's
            // paintPreferences carry over unchanged. Opacity, self-overlap and color replacement
            // therefore survive, whether they came from coat() or from a BrushCoat built directly.
            BrushCoat(
                BrushTip(
                    tip.scaleX,
                    tip.scaleY,
                    tip.cornerRounding,
                    tip.slantDegrees,
                    tip.pinch,
                    tip.rotationDegrees,
                    tip.particleGapDistanceScale,
                    tip.particleGapDurationMillis,
                    tip.behaviors + StockBrushes.predictionFadeOutBehavior,
                ),
                coat.paintPreferences,
            )
        },
    )

/**
 * Builds a coat with one paint. An opacity below 1 adds an OpacityMultiplier, such as 0.05 for the
 * airbrush's outer disc; an opacity of 1 or more leaves the color function list empty. Overlap
 * defaults to ANY. The airbrush and the neon halos pass DISCARD so that a stroke crossing itself
 * does not build up its own faint layer.
 */
private fun coat(
    tip: BrushTip,
    opacity: Float = 1f,
    overlap: SelfOverlap = SelfOverlap.ANY,
): BrushCoat =
    BrushCoat(
        tip,
        BrushPaint(
            colorFunctions = if (opacity < 1f) listOf(ColorFunction.OpacityMultiplier(opacity))
            else emptyList(),
            selfOverlap = overlap,
        ),
    )
