/*
 * Turns a named preset into keyframes on one property of a MotionObject, starting from that
 * property's base value. apply picks the property and the (time, value) pairs for the name, clears
 * any existing track for that property, then adds each key through keyed with an easing chosen by
 * name.
 */
package app.altatra.engine

/** Baked schedules over the keyed tracks — every preset is just keys, editable after. */
object MotionPresets {
    val names = listOf("Float", "Bounce", "Spin", "Blink", "Wave", "Write-on")

    fun apply(o: MotionObject, name: String, duration: Long): MotionObject {
        // Unknown names and durations under 100 ms fail with IllegalArgumentException.
        require(name in names && duration >= 100)
        val property: MotionProperty
        val keys: List<Pair<Long, Float>>
        when (name) {
            "Float" -> {
                property = MotionProperty.Y
                val base = o.base(property)
                keys = listOf(0L to base, duration / 2 to base - 60, duration to base)
            }
            "Bounce" -> {
                property = MotionProperty.Y
                val base = o.base(property)
                keys = listOf(0L to base - 160, duration to base)
            }
            "Spin" -> {
                property = MotionProperty.Rotation
                val base = o.base(property)
                keys = listOf(0L to base, duration to base + 360)
            }
            "Blink" -> {
                property = MotionProperty.ScaleY
                val base = o.base(property)
                // For 1000 ms this gives keys at 0, 375, 500, 625 and 1000, with ScaleY dipping to
                // 0.06 at the midpoint.
                keys = listOf(0L to base, duration * 3 / 8 to base, duration / 2 to 0.06f, duration * 5 / 8 to base, duration to base)
            }
            "Wave" -> {
                property = MotionProperty.Rotation
                val base = o.base(property)
                // Five keys alternating between base - 20 and base + 35; for 1000 ms they fall at
                // 0, 250, 500, 750 and 1000.
                keys = (0..4).map { i ->
                    val swing = if (i % 2 == 0) -20f else 35f
                    (i * duration / 4) to (base + swing)
                }
            }
            else -> {
                property = MotionProperty.Reveal
                keys = listOf(0L to 0f, duration to 1f)
            }
        }
        // Dropping the old track first keeps the preset's keys from mixing with earlier keys.
        var result = o.copy(tracks = o.tracks.filter { it.property != property })
        keys.forEach { (time, value) ->
            val curve = when (name) {
                "Bounce" -> Easing.Bounce
                "Spin" -> Easing.Linear
                else -> Easing.EaseInOut
            }
            result = result.keyed(property, time, value, curve)
        }
        return result
    }
}
