package app.altatra.brushes

import androidx.ink.brush.Brush
import androidx.ink.brush.BrushFamily

/**
 * A brush: its stable [id], display text, and its own [BrushFamily], built
 * lazily from [familyFactory]. Stabilized and geometry variants are derived
 * from the same family's coats.
 *
 * The [effect] string selects the live layer attached to the stroke; `null` =
 * plain stroke.
 */
class BrushSpec(
    val id: String,
    val name: String,
    val blurb: String,
    val category: BrushCategory,
    val defaultSize: Float,
    /** When non-null, replaces the requested colour in [brush]; its alpha is
     *  still scaled by the opacity and [alphaScale]. */
    val fixedColor: Int? = null,
    /** Multiplier applied to the colour's alpha in [brush]. */
    val alphaScale: Float = 1f,
    val effect: String? = null,
    /** Marks the spec as a live effect brush. */
    val live: Boolean = false,
    familyFactory: () -> BrushFamily,
) {
    /** The catalogue's form: [color] is the fixed colour, [opacity] the alpha scale and
     *  [assetName] the effect. */
    constructor(
        id: String,
        name: String,
        description: String,
        category: BrushCategory,
        width: Float,
        color: Int? = null,
        opacity: Float = 1f,
        assetName: String? = null,
        family: () -> BrushFamily,
    ) : this(id, name, description, category, width, color, opacity, assetName, false, family)

    /** The stock family's coats with no input smoothing at all
     *  ([BrushFamily.EXPERIMENTAL_NAIVE_MODEL]). */
    private val geometryFamily: BrushFamily by lazy {
        // Reads [family].coats, so building this also builds the base family; both are lazy, so
        // declaration order does not matter.
        BrushFamily(family.coats, "${id}-geometry", BrushFamily.EXPERIMENTAL_NAIVE_MODEL)
    }
    /**
     * The factory runs at most once, on first use of the base family or any variant derived from
     * it.
     */
    val family: BrushFamily by lazy(familyFactory)

    /** One family per stabilizer window, built lazily and cached. */
    private val stabilized = arrayOfNulls<BrushFamily>(STABILIZER_WINDOWS_MS.size)

    /** The family for [stabilizer]: `-1` is geometry; `0` is the base family;
     *  other values are clamped to the available windows. */
    fun family(stabilizer: Int): BrushFamily {
        // Checked before clamping, because the clamp would otherwise turn -1 into level 0.
        if (stabilizer == EXACT_GEOMETRY) return geometryFamily
        // For example, 9 becomes 5 and -3 becomes 0.
        val level = stabilizer.coerceIn(0, STABILIZER_WINDOWS_MS.lastIndex)
        // Slot 0 of [stabilized] is never filled; level 0 always reuses the base family.
        if (level == 0) return family
        // Built on the first request for a level and reused after that.
        return stabilized[level] ?: BrushFamily(
            family.coats,
            "$id-s$level",
            BrushFamily.SlidingWindowModel(STABILIZER_WINDOWS_MS[level], 180),
        ).also { stabilized[level] = it }
    }

    /** A brush of [size], coloured [colorArgb] (or [fixedColor]) with its alpha
     *  scaled by [opacity] (clamped to 0.05–1) and [alphaScale]. */
    fun brush(colorArgb: Int, size: Float, opacity: Float = 1f, stabilizer: Int = 0): Brush {
        val base = fixedColor ?: colorArgb
        // ushr keeps the alpha in 0..255, where shr would give -1 for 0xFF000000.
        val baseAlpha = base ushr 24
        // For example, alpha 255 with opacity 0.5 and alphaScale 1 gives 127, and opacity 0 still
        // gives 12. The result never drops below 1 and is capped at 255.
        val alpha = (baseAlpha * opacity.coerceIn(0.05f, 1f) * alphaScale)
            .toInt().coerceIn(1, 255)
        // The new alpha goes back into the top byte, and RGB is kept from the base colour.
        return Brush.createWithColorIntArgb(
            family = family(stabilizer),
            colorIntArgb = (alpha shl 24) or (base and 0x00FFFFFF),
            size = size,
            epsilon = EPSILON,
        )
    }

    /** Rebuild a brush for a stored stroke: the stored ARGB and size as-is, on
     *  the given stabilizer window, without the palette transform of [brush]. */
    fun restoreBrush(color: Int, size: Float, stabilizer: Int = 0): Brush =
        Brush.createWithColorIntArgb(family(stabilizer), color, size, EPSILON)

    companion object {
        const val EPSILON = 0.15f
        const val EXACT_GEOMETRY = -1

        /** Sliding-window sizes in ms; index 0 is off. */
        val STABILIZER_WINDOWS_MS = longArrayOf(0L, 25L, 50L, 85L, 130L, 190L)
    }
}
