// Stand-in for androidx.ink.brush (Jetpack Ink), which no registry here serves: the brush value
// types with the members this app calls, holding what their callers set and read.
package androidx.ink.brush

/** The kind of device an input came from. */
enum class InputToolType { UNKNOWN, MOUSE, TOUCH, STYLUS }

/** A brush: its [family] (the look), a colour and a size in stroke units. */
class Brush private constructor(
    val family: BrushFamily,
    val colorIntArgb: Int,
    val size: Float,
    val epsilon: Float,
) {
    companion object {
        /**
         * Size and epsilon are taken unchecked in this stub; Jetpack Ink throws unless both are
         * finite and positive.
         */
        fun createWithColorIntArgb(family: BrushFamily, colorIntArgb: Int, size: Float, epsilon: Float): Brush =
            Brush(family, colorIntArgb, size, epsilon)
    }
}

/** The coats that make up a brush's look, and how its raw inputs are smoothed. */
class BrushFamily(
    val coats: List<BrushCoat>,
    val clientBrushFamilyId: String = "",
    val inputModel: InputModel = EXPERIMENTAL_NAIVE_MODEL,
) {
    /** How input positions are turned into the stroke's points. */
    sealed class InputModel

    /** Positions as they came. */
    private object NaiveModel : InputModel()

    /** Each position averaged with the inputs within half of [windowSizeMillis] around it. */
    class SlidingWindowModel(val windowSizeMillis: Long, val upsamplingFrequencyHz: Int) : InputModel()

    companion object {
        val EXPERIMENTAL_NAIVE_MODEL: InputModel = NaiveModel
    }
}

/** One layer of paint: a tip shape moved along the stroke, painted with [paintPreferences]. */
class BrushCoat(val tip: BrushTip, val paintPreferences: BrushPaint = BrushPaint())

class BrushTip(
    val scaleX: Float = 1f,
    val scaleY: Float = 1f,
    val cornerRounding: Float = 1f,
    val slantDegrees: Float = 0f,
    val pinch: Float = 0f,
    val rotationDegrees: Float = 0f,
    val particleGapDistanceScale: Float = 0f,
    val particleGapDurationMillis: Long = 0L,
    val behaviors: List<BrushBehavior> = emptyList(),
)

/** How overlapping parts of one stroke combine. */
enum class SelfOverlap { ANY, DISCARD }

class BrushPaint(
    val colorFunctions: List<ColorFunction> = emptyList(),
    val selfOverlap: SelfOverlap = SelfOverlap.ANY,
)

/** A change applied to the brush colour of a coat. */
sealed class ColorFunction {
    class OpacityMultiplier(val multiplier: Float) : ColorFunction()

    class ReplaceColor private constructor(val colorIntArgb: Int) : ColorFunction() {
        companion object {
            fun withColorIntArgb(colorIntArgb: Int): ReplaceColor = ReplaceColor(colorIntArgb)
        }
    }
}
