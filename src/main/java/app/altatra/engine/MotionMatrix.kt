/*
 * Affine 2D transform where a point maps to (a·x + c·y + tx, b·x + d·y + ty); matrices compose
 * with times, and inverse gives null when the matrix is near-singular.
 */
package app.altatra.engine

import kotlin.math.abs

data class MotionMatrix(
    val a: Float = 1f,
    val b: Float = 0f,
    val c: Float = 0f,
    val d: Float = 1f,
    val tx: Float = 0f,
    val ty: Float = 0f,
) {
    /**
     * The product applies o first, then this matrix.
     */
    operator fun times(o: MotionMatrix) = MotionMatrix(
        a * o.a + c * o.b, b * o.a + d * o.b,
        a * o.c + c * o.d, b * o.c + d * o.d,
        a * o.tx + c * o.ty + tx, b * o.tx + d * o.ty + ty,
    )

    fun point(x: Float, y: Float) = Pt(a * x + c * y + tx, b * x + d * y + ty)

    fun inverse(): MotionMatrix? {
        val det = a * d - b * c
        // A determinant this close to zero is treated as singular, so callers receive null.
        if (abs(det) < 0.0000001f) return null
        return MotionMatrix(
            d / det,
            -b / det,
            -c / det,
            a / det,
            (c * ty - d * tx) / det,
            (b * tx - a * ty) / det,
        )
    }
}
