// Stand-in for androidx.ink.geometry (Jetpack Ink), which no registry here serves: the point, box
// and affine transform types this app passes to the stroke stand-in.
package androidx.ink.geometry

import android.graphics.Matrix

class ImmutableVec(val x: Float, val y: Float)

/** An axis-aligned rectangle. */
abstract class Box {
    abstract val xMin: Float
    abstract val yMin: Float
    abstract val xMax: Float
    abstract val yMax: Float
}

class ImmutableBox private constructor(
    override val xMin: Float,
    override val yMin: Float,
    override val xMax: Float,
    override val yMax: Float,
) : Box() {
    companion object {
        fun fromCenterAndDimensions(center: ImmutableVec, width: Float, height: Float): ImmutableBox =
            ImmutableBox(center.x - width / 2, center.y - height / 2, center.x + width / 2, center.y + height / 2)
    }
}

/** x' = a·x + b·y + c, y' = d·x + e·y + f. */
class AffineTransform(val a: Float, val b: Float, val c: Float, val d: Float, val e: Float, val f: Float) {
    internal fun toMatrix(): Matrix = Matrix().apply { setValues(floatArrayOf(a, b, c, d, e, f, 0f, 0f, 1f)) }
}
