package app.altatra.engine

import kotlin.math.cos
import kotlin.math.sin

/**
 * Layer adjustments on straight-alpha ARGB pixels. Each returns a new array and leaves its input
 * as it was, so a preview can be rebuilt from the same source with other settings. Alpha is kept.
 */
object Filters {
    /** Hue turned by [hue] degrees, then saturation and brightness moved by -1..1 each. */
    fun hsb(px: IntArray, hue: Float, saturation: Float, brightness: Float): IntArray {
        // The hue rotation and saturation matrices of the SVG feColorMatrix filter.
        val c = cos(Math.toRadians(hue.toDouble())).toFloat()
        val s = sin(Math.toRadians(hue.toDouble())).toFloat()
        // Saturation -1 gives k 0 and grey; 0 keeps the colour; 1 doubles the distance from grey.
        val k = 1f + saturation
        val rot = floatArrayOf(
            .213f + c * .787f - s * .213f, .715f - c * .715f - s * .715f, .072f - c * .072f + s * .928f,
            .213f - c * .213f + s * .143f, .715f + c * .285f + s * .140f, .072f - c * .072f - s * .283f,
            .213f - c * .213f - s * .787f, .715f - c * .715f + s * .715f, .072f + c * .928f + s * .072f,
        )
        val sat = floatArrayOf(
            .213f + .787f * k, .715f - .715f * k, .072f - .072f * k,
            .213f - .213f * k, .715f + .285f * k, .072f - .072f * k,
            .213f - .213f * k, .715f - .715f * k, .072f + .928f * k,
        )
        // Brightness 0.5 adds 127.5 to each channel.
        val lift = brightness * 255f
        // Rotate, then saturate, then lift. Values are clamped only once, in mapRgb, so steps in
        // between can go out of range.
        return mapRgb(px) { v -> times(rot, v); times(sat, v); for (i in 0..2) v[i] += lift }
    }

    /** Each channel pushed away from (or, below 0, towards) middle grey by [amount] (-1..1). */
    fun contrast(px: IntArray, amount: Float): IntArray =
        mapRgb(px) { v -> for (i in 0..2) v[i] = (v[i] - 128f) * (1f + amount) + 128f }

    /** Luminance looked up in the evenly spaced [stops], blended over the original by [mix]. */
    fun gradientMap(px: IntArray, stops: IntArray, mix: Float): IntArray = mapRgb(px) { v ->
        val t = ((.299f * v[0] + .587f * v[1] + .114f * v[2]) / 255f).coerceIn(0f, 1f) * (stops.size - 1)
        // Full luminance gives t at the last index. Clamping keeps the pair in range, using the
        // last two stops with f 1.
        val i = t.toInt().coerceAtMost(stops.size - 2)
        val f = t - i
        for (ch in 0..2) {
            // Shifts of 16, 8 and 0 pick red, green and blue out of the stop.
            val shift = 16 - 8 * ch
            val a = (stops[i] shr shift and 0xFF).toFloat()
            val b = (stops[i + 1] shr shift and 0xFF).toFloat()
            // A mix of 0 keeps the original; 1 takes the mapped colour fully.
            v[ch] += (a + (b - a) * f - v[ch]) * mix
        }
    }

    /** Two box-blur passes of [radius] px each way, on premultiplied colour so clear pixels add no dark fringe. */
    fun blur(px: IntArray, w: Int, h: Int, radius: Int): IntArray {
        // Even with nothing to blur, a copy is returned, so the input is never handed back.
        if (radius <= 0) return px.copyOf()
        // Channels a, r·a, g·a, b·a, plane after plane.
        val ch = FloatArray(px.size * 4)
        for (i in px.indices) {
            val c = px[i]
            val a = (c ushr 24).toFloat()
            ch[i] = a
            for (k in 1..3) ch[k * px.size + i] = (c shr (24 - 8 * k) and 0xFF) * a / 255f
        }
        // One line buffer, sized for the longer side, serves both rows and columns.
        val line = FloatArray(maxOf(w, h))
        // Two box passes in a row act as a triangle kernel, smoother than a single box.
        repeat(2) {
            for (k in 0..3) {
                val base = k * px.size
                for (y in 0 until h) boxLine(ch, base + y * w, 1, w, radius, line)
                for (x in 0 until w) boxLine(ch, base + x, w, h, radius, line)
            }
        }
        return IntArray(px.size) { i ->
            val a = ch[i]
            // An alpha below 0.5 rounds to clear. This also avoids dividing colour by a near-zero
            // alpha.
            if (a < .5f) 0 else {
                var c = (a.toInt().coerceIn(0, 255)) shl 24
                // Dividing by alpha undoes the premultiplication.
                for (k in 1..3) c = c or ((ch[k * px.size + i] * 255f / a).toInt().coerceIn(0, 255) shl (24 - 8 * k))
                c
            }
        }
    }

    /** Replaces [n] values from [start] (every [step]) by their mean over 2·[r]+1, edges clamped. */
    private fun boxLine(v: FloatArray, start: Int, step: Int, n: Int, r: Int, line: FloatArray) {
        // The line is copied first, because writing results back would overwrite values still
        // inside the window.
        for (i in 0 until n) line[i] = v[start + i * step]
        var sum = 0f
        // Edges repeat the end value. With r 2 the first sum is line[0]·3 + line[1] + line[2].
        for (j in -r..r) sum += line[j.coerceIn(0, n - 1)]
        for (i in 0 until n) {
            v[start + i * step] = sum / (2 * r + 1)
            // The window slides by adding the value entering on the right and dropping the one
            // leaving on the left.
            sum += line[(i + r + 1).coerceAtMost(n - 1)] - line[(i - r).coerceAtLeast(0)]
        }
    }

    private fun times(m: FloatArray, v: FloatArray) {
        val r = v[0]; val g = v[1]; val b = v[2]
        // The matrix is row-major: row i gives output channel i.
        for (i in 0..2) v[i] = m[3 * i] * r + m[3 * i + 1] * g + m[3 * i + 2] * b
    }

    /** [px] with [f] applied to each pixel's r, g, b (0..255, clamped after), alpha kept. */
    private inline fun mapRgb(px: IntArray, f: (FloatArray) -> Unit): IntArray {
        val v = FloatArray(3)
        return IntArray(px.size) { i ->
            val c = px[i]
            v[0] = (c shr 16 and 0xFF).toFloat(); v[1] = (c shr 8 and 0xFF).toFloat(); v[2] = (c and 0xFF).toFloat()
            f(v)
            (c and -0x1000000) or (v[0].toInt().coerceIn(0, 255) shl 16) or
                (v[1].toInt().coerceIn(0, 255) shl 8) or v[2].toInt().coerceIn(0, 255)
        }
    }
}
