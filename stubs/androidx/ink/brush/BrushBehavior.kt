// Stand-in for androidx.ink.brush.BrushBehavior and StockBrushes (Jetpack Ink), which no registry
// here serves: a behaviour maps a source value range onto a target modifier range.
package androidx.ink.brush

class BrushBehavior(
    val source: Source,
    val target: Target,
    val sourceValueRangeStart: Float,
    val sourceValueRangeEnd: Float,
    val targetModifierRangeStart: Float,
    val targetModifierRangeEnd: Float,
    val sourceOutOfRangeBehavior: OutOfRange = OutOfRange.CLAMP,
    val responseTimeMillis: Long = 0L,
    val enabledToolTypes: Set<InputToolType> = InputToolType.entries.toSet(),
) {
    enum class Source {
        NORMALIZED_PRESSURE,
        SPEED_IN_MULTIPLES_OF_BRUSH_SIZE_PER_SECOND,
        DIRECTION_IN_RADIANS,
        DISTANCE_TRAVELED_IN_MULTIPLES_OF_BRUSH_SIZE,
        DISTANCE_REMAINING_IN_MULTIPLES_OF_BRUSH_SIZE,
        PREDICTED_TIME_ELAPSED_IN_MILLIS,
    }

    enum class Target { SIZE_MULTIPLIER, OPACITY_MULTIPLIER, HUE_OFFSET_IN_RADIANS, ROTATION_OFFSET_IN_RADIANS }

    /** What a source value outside its range maps to. */
    enum class OutOfRange { CLAMP, REPEAT, MIRROR }
}

/** Ready-made brush families. */
object StockBrushes {
    /** Fades out the predicted (not yet drawn) end of a stroke. */
    val predictionFadeOutBehavior = BrushBehavior(
        BrushBehavior.Source.PREDICTED_TIME_ELAPSED_IN_MILLIS, BrushBehavior.Target.OPACITY_MULTIPLIER,
        0f, 24f, 1f, 0f,
    )

    fun marker(): BrushFamily = BrushFamily(listOf(BrushCoat(BrushTip(behaviors = listOf(predictionFadeOutBehavior)))))

    fun pressurePen(): BrushFamily = BrushFamily(
        listOf(BrushCoat(BrushTip(behaviors = listOf(
            BrushBehavior(BrushBehavior.Source.NORMALIZED_PRESSURE, BrushBehavior.Target.SIZE_MULTIPLIER, 0f, 1f, 0.5f, 1.2f),
            predictionFadeOutBehavior,
        )))),
    )

    fun highlighter(): BrushFamily = BrushFamily(
        listOf(BrushCoat(BrushTip(scaleY = 0.3f, cornerRounding = 0f), BrushPaint(selfOverlap = SelfOverlap.DISCARD))),
    )

    fun dashedLine(): BrushFamily = BrushFamily(listOf(BrushCoat(BrushTip(particleGapDistanceScale = 2f))))
}
