package app.altatra.engine

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * Symmetry brush modes. [copies] gives the point maps for the extra copies of a drawn point,
 * mirrored or rotated about the canvas centre.
 */
enum class SymmetryMode(val label: String) {
    /** No symmetry. */
    Off("Off"),

    /** Reflection across the vertical centre line (bilateral). */
    Mirror("Mirror"),

    /** Reflection across both axes (quadrilateral symmetry). */
    Quad("4-way"),

    /** 6 rotations about the centre (hexagonal mandala). */
    Radial6("6-way"),

    /** 8 rotations about the centre. */
    Radial8("8-way");

    /**
     * The point maps for the extra copies, about the canvas centre `(w/2, h/2)`.
     * An empty list for [Off].
     */
    fun copies(w: Float, h: Float): List<(Float, Float) -> Pair<Float, Float>> {
        val cx = w / 2f
        val cy = h / 2f
        return when (this) {
            Off -> emptyList()
            // Reflection about the centre line: with w = 100, x = 30 maps to 70.
            Mirror -> listOf({ x, y -> (2 * cx - x) to y })
            // The three non-identity reflections: across x, across y, and both, the last being a
            // 180° turn.
            Quad -> listOf({ x, y -> (2 * cx - x) to y }, { x, y -> x to (2 * cy - y) }, { x, y -> (2 * cx - x) to (2 * cy - y) })
            Radial6 -> rotations(6, cx, cy)
            Radial8 -> rotations(8, cx, cy)
        }
    }

    /** `k` rotated copies (1..k-1 — the identity is the original) about `(cx, cy)`. */
    private fun rotations(k: Int, cx: Float, cy: Float): List<(Float, Float) -> Pair<Float, Float>> =
        (1 until k).map { i ->
            val a = (2.0 * PI * i) / k
            // The cosine and sine are computed once per copy, not once per point.
            val c = cos(a).toFloat(); val s = sin(a).toFloat()
            val f: (Float, Float) -> Pair<Float, Float> = { x, y ->
                val dx = x - cx; val dy = y - cy
                (cx + c * dx - s * dy) to (cy + s * dx + c * dy)
            }
            // Radial6 yields five maps at 60° steps, and the drawn point supplies the sixth.
            f
        }
}
