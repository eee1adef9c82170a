package app.altatra.engine

import kotlin.math.cos
import kotlin.math.sin

/**
 * The pan/zoom/rotate transform from page (world) coordinates to view
 * (screen) coordinates: screen = T(tx, ty) · R(rotation) · S(scale).
 * Pure math, no Android dependency.
 *
 * [baseline] is the fitted scale (the page fits the view rect at
 * [left] + padding). Zoom is relative to it, so "100 %" means fit-to-canvas.
 */
data class Viewport(
    val baseline: Float = 1f,
    val scale: Float = baseline,
    val rotation: Float = 0f,
    val tx: Float = 0f,
    val ty: Float = 0f,
) {
    /** Row-major 2x3 affine mapping world (x,y) to screen. */
    fun worldToScreen(): FloatArray {
        val c = scale * cos(rotation.toDouble()).toFloat()
        val s = scale * sin(rotation.toDouble()).toFloat()
        return floatArrayOf(
            c, -s, tx,
            s, c, ty,
        )
    }

    fun toScreen(wx: Float, wy: Float): Pair<Float, Float> {
        val m = worldToScreen()
        return (m[0] * wx + m[1] * wy + m[2]) to (m[3] * wx + m[4] * wy + m[5])
    }

    fun toWorld(sx: Float, sy: Float): Pair<Float, Float> {
        val x = sx - tx
        val y = sy - ty
        // Invert by undoing the translation and then rotating by -rotation divided by scale; a
        // scale of 0 would give infinities.
        val ci = cos(-rotation.toDouble()).toFloat() / scale
        val si = sin(-rotation.toDouble()).toFloat() / scale
        return (ci * x - si * y) to (si * x + ci * y)
    }

    /**
     * Apply an incremental gesture: [panX]/[panY] screen-space pan delta,
     * [zoom] how much to scale, [rotate] how much to rotate,
     * anchored at the screen focal point (pivotX, pivotY) so content under
     * the fingers stays under them.
     */
    fun transformed(
        panX: Float,
        panY: Float,
        zoom: Float,
        rotate: Float,
        pivotX: Float,
        pivotY: Float,
    ): Viewport {
        // The zoom is clamped relative to baseline, so limits follow the fitted size; a zoom of 0
        // or less lands on the lower bound.
        val newScale = (scale * zoom).coerceIn(baseline * MIN_ZOOM, baseline * MAX_ZOOM)
        // Convert the pivot to world coordinates with the old transform, before scale and rotation
        // change; this is the point that must stay under the fingers.
        val (wx, wy) = toWorld(pivotX, pivotY) // keep the focal point fixed while scaling
        var v = copy(scale = newScale, rotation = rotation + rotate)
        val (fx2, fy2) = v.toScreen(wx, wy) // where that point lands now
        // Shift the translation by the pivot's drift so it maps back to the same screen point,
        // then add the pan. For example, at scale 1 a 2x zoom about pivot (100, 0) moves that
        // point to 200, so tx drops by 100.
        v = v.copy(tx = v.tx + (pivotX - fx2) + panX, ty = v.ty + (pivotY - fy2) + panY)
        return v
    }

    /**
     * A scale of 1.5 × baseline reports 150.
     */
    val zoomPercent: Int get() = Math.round(scale / baseline * 100f)

    val zoomedOrRotated: Boolean get() = scale != baseline || rotation != 0f

    companion object {
        const val MIN_ZOOM = 0.1f  // 10 % of the fitted size
        const val MAX_ZOOM = 30f   // 3000 %

        /** The canonical fitted viewport: page scaled to fit, centred in the
         *  view rect, with [padding] of breathing room off the rect edge. */
        fun fit(
            pageW: Float,
            pageH: Float,
            viewW: Float,
            viewH: Float,
            left: Float = 0f,
            top: Float = 0f,
            padding: Float = 0f,
        ): Viewport {
            // Pick the smaller axis ratio so the whole page fits. Available space is floored at 1
            // so heavy padding never gives a zero or negative scale.
            val s = minOf(
                (viewW - 2 * padding).coerceAtLeast(1f) / pageW,
                (viewH - 2 * padding).coerceAtLeast(1f) / pageH,
            )
            return Viewport(
                baseline = s,
                scale = s,
                rotation = 0f,
                tx = left + (viewW - pageW * s) / 2f,
                ty = top + (viewH - pageH * s) / 2f,
            )
        }
    }
}
