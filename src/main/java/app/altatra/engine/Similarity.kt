package app.altatra.engine

import kotlin.math.cos
import kotlin.math.sin

/**
 * A similarity transform: a translation by ([dx], [dy]) plus a rotation by
 * [rotationRad] and a scale by [scale], both about the pivot ([pivotX], [pivotY]).
 */
data class Similarity(
    val dx: Float, val dy: Float,
    val rotationRad: Float, val scale: Float,
    val pivotX: Float, val pivotY: Float,
) {
    /**
     * The affine matrix `[a, b, c, d, tx, ty]` at progress [t]. t = 0 is the
     * identity, t = 1 the full transform.
     */
    fun at(t: Float): FloatArray {
        // Scale is interpolated linearly: scale 2 at t = 0.5 gives 1.5.
        val s = 1f + (scale - 1f) * t
        // At t = 0 this gives c = 1, n = 0 and a zero translation, the identity.
        val c = s * cos((rotationRad * t).toDouble()).toFloat()
        // c and n are cos and sin scaled by s, so the matrix applies rotation and scale together.
        val n = s * sin((rotationRad * t).toDouble()).toFloat()
        // m = S·R, then translate so the pivot stays put apart from the travel:
        //   v = m·a + pivot + d·t − (m·pivot)
        return floatArrayOf(
            c, n, -n, c,
            pivotX + dx * t - (c * pivotX - n * pivotY),
            pivotY + dy * t - (n * pivotX + c * pivotY),
        )
    }
}
