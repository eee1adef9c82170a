package app.altatra.canvas

private const val PIXEL_RESOLUTION = 4096f

private const val FILL_RESOLUTION = 1600f

/**
 * Converts radians to degrees through Double, then narrows back to Float.
 */
private fun Float.toDegrees(): Float = Math.toDegrees(toDouble()).toFloat()
