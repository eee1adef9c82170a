package app.altatra.doc

import android.graphics.Bitmap

/** A layer's pixels as a bitmap at the given [scale]. */
class PixelOverride(val layerId: Long, val bitmap: Bitmap, val scale: Float)
