package app.altatra.engine

import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/**
 * Raster/pixel brushes (eraser, smudge, blur). Operates in place on a layer's ARGB pixels
 * ([IntArray], straight alpha); colour averaging is done premultiplied internally.
 */
class PixelBrush(private val pixels: IntArray, private val width: Int, private val height: Int) {

    // Working colour for the smudge brush: a per-pixel premultiplied RGBA buffer that persists while
    // you drag so the smear keeps dragging; reused across stamps (no per-stamp allocation), re-seeded
    // when the stroke ends ([resetSmudge]) or the brush radius changes.
    private var carry: FloatArray? = null
    private var carryRadius = 0

    /** Drop the smudge carry colour — call when a stroke ends so the next one picks up fresh colour. */
    fun resetSmudge() { carry = null }

    /** Smooth radial falloff weight in [0,1] at squared distance [d2] from a dab's centre. */
    private fun falloff(d2: Float, r: Float): Float {
        // Smoothstep of 1 - dist/r: weight is 1 at the centre, 0 at and beyond r, with zero slope
        // at both ends.
        val t = 1f - sqrt(d2) / r
        if (t <= 0f) return 0f
        return t * t * (3 - 2 * t)
    }

    /** Erase one dab: fade the pixel's alpha only. */
    fun erase(cx: Float, cy: Float, radius: Float, strength: Float) {
        forEachInDab(cx, cy, radius) { i, w ->
            val a = (pixels[i] ushr 24) * (1f - w * strength)
            pixels[i] = (a.toInt().coerceIn(0, 255) shl 24) or (pixels[i] and 0x00FFFFFF)
        }
    }

    /**
     * Blur one dab: the mean colour (over a small kernel) of the pixels under the brush, blended in
     * by `w·strength`. The mean is read from a summed-area table sized to just the dab's bounding box
     * (not the whole layer), so a stamp stays proportional to dab size and stroke length — not layer area.
     */
    fun blur(cx: Float, cy: Float, radius: Float, strength: Float) {
        if (!cx.isFinite() || !cy.isFinite() || !radius.isFinite()) return
        // Kernel half-width grows with the dab: radius 20 gives k = 5, an 11×11 window; anything
        // under 8 px uses k = 1.
        val k = max(1, (radius / 4f).toInt())
        // The table is padded by k beyond the dab so every kernel window inside the dab lies
        // within it.
        val dabR = max(1f, radius)                              // same radius floor as forEachInDab
        val minX = max(0, (cx - dabR).toInt() - k)
        val minY = max(0, (cy - dabR).toInt() - k)
        val maxX = min(width - 1, (cx + dabR).toInt() + k)
        val maxY = min(height - 1, (cy + dabR).toInt() + k)
        if (minX > maxX || minY > maxY) return                  // dab fully off-canvas
        // Summed-area tables (4 channels, +1 border) over just the dab's neighbourhood.
        val stride = maxX - minX + 2
        val sa = FloatArray(stride * (maxY - minY + 2))
        val sr = FloatArray(sa.size); val sg = FloatArray(sa.size); val sb = FloatArray(sa.size)
        for (y in minY..maxY) {
            var ra = 0f; var rr = 0f; var rg = 0f; var rb = 0f
            for (x in minX..maxX) {
                val p = pixels[y * width + x]
                val a = (p ushr 24) / 255f
                ra += a; rr += ((p shr 16) and 0xFF) * a; rg += ((p shr 8) and 0xFF) * a; rb += (p and 0xFF) * a
                val idx = (y - minY + 1) * stride + (x - minX + 1)
                // Each cell is the row prefix plus the cell above, the standard summed-area
                // recurrence; sums are alpha-weighted so the mean is premultiplied.
                sa[idx] = sa[idx - stride] + ra; sr[idx] = sr[idx - stride] + rr
                sg[idx] = sg[idx - stride] + rg; sb[idx] = sb[idx - stride] + rb
            }
        }
        forEachInDab(cx, cy, radius) { i, w ->
            val px = i % width; val py = i / width
            val x0 = max(0, px - k); val y0 = max(0, py - k)
            val x1 = min(width - 1, px + k); val y1 = min(height - 1, py + k)
            // Windows are clipped at the canvas edge, so area is the true count there rather than
            // (2k+1)².
            val area = ((x1 - x0 + 1) * (y1 - y0 + 1)).toFloat()
            // Premultiplied mean over the kernel window — always valid (alphas ≤ 1).
            mix(i, sAt(sa, stride, minX, minY, x0, y0, x1, y1) / area, sAt(sr, stride, minX, minY, x0, y0, x1, y1) / area,
                sAt(sg, stride, minX, minY, x0, y0, x1, y1) / area, sAt(sb, stride, minX, minY, x0, y0, x1, y1) / area, w * strength)
        }
    }

    // Rectangle sum over [x0..x1]×[y0..y1] from a summed-area table whose origin is (minX, minY).
    private fun sAt(s: FloatArray, stride: Int, minX: Int, minY: Int, x0: Int, y0: Int, x1: Int, y1: Int): Float {
        val oy0 = (y0 - minY) * stride; val oy1 = (y1 - minY + 1) * stride
        // Inclusive rectangle sum: bottom-right minus top-right minus bottom-left plus top-left,
        // with indices shifted by the border.
        return s[oy1 + (x1 - minX + 1)] - s[oy0 + (x1 - minX + 1)] - s[oy1 + (x0 - minX)] + s[oy0 + (x0 - minX)]
    }

    /**
     * Smudge one dab: a finger-painted **smear**. A persistent working colour is seeded from the layer
     * under the first dab, then each dab picks up a touch of it and the carry keeps drifting with the
     * canvas — so a steady drag drags the colour continuously. Carries the whole local colour *patch*,
     * sampling a spatially-varying field, so moving down a gradient carries you into the colour
     * already further along. Resets when the stroke ends ([resetSmudge]).
     */
    fun smudge(cx: Float, cy: Float, radius: Float, strength: Float) {
        val r = max(1, radius.toInt())
        val d = 2 * r + 1
        var c = carry
        // The first dab of a stroke, or the first after a radius change, only seeds the carry from
        // the canvas and paints nothing, so a stroke never smears a stale patch of another size.
        if (c == null || carryRadius != r) { c = FloatArray(d * d * 4); sample(cx, cy, r, c); carry = c; carryRadius = r; return }
        val ox = cx.toInt() - r; val oy = cy.toInt() - r
        val pull = 0.25f
        for (j in 0 until d) for (i in 0 until d) {
            val x = ox + i; val y = oy + j
            // Off-canvas cells keep their carried value unchanged, so colour picked up before
            // leaving the edge is still there on return.
            if (x !in 0 until width || y !in 0 until height) continue
            val dx = i - r; val dy = j - r
            val base = (j * d + i) * 4
            // w is the carried alpha; the colour channels are divided by it below, which the wd >
            // 0 test guards because wd is zero whenever w is zero.
            val w = c[base]
            val wd = falloff((dx * dx + dy * dy).toFloat(), r.toFloat()) * strength * w
            val idx = y * width + x
            if (wd > 0f) smear(idx, w, c[base + 1] / w, c[base + 2] / w, c[base + 3] / w, wd)
            // carry drifts toward what's now under the dab — the track keeps smearing as you move
            val p = pixels[idx]; val a = (p ushr 24) / 255f
            // Each dab moves the carry a quarter of the way toward the current pixel, so with pull
            // 0.25 an old colour keeps about 0.75^n of its weight after n dabs.
            c[base] = w + (a - w) * pull
            c[base + 1] = c[base + 1] + ((p shr 16 and 0xFF) * a - c[base + 1]) * pull
            c[base + 2] = c[base + 2] + ((p shr 8 and 0xFF) * a - c[base + 2]) * pull
            c[base + 3] = c[base + 3] + ((p and 0xFF) * a - c[base + 3]) * pull
        }
    }

    /** A smudge dab at [idx]: move the pixel's colour toward the carried colour `(tr,tg,tb)` by
     *  [amount] (all the way on a near-transparent pixel); alpha only ever grows toward [t]. */
    private fun smear(idx: Int, t: Float, tr: Float, tg: Float, tb: Float, amount: Float) {
        val p = pixels[idx]
        val qa = (p ushr 24) / 255f
        // A near-transparent pixel has no colour worth keeping, so it takes the carried colour
        // outright and only its alpha follows amount.
        val toward = if (qa <= 0.001f) 1f else amount
        val nr = ((p shr 16) and 0xFF) + (tr - ((p shr 16) and 0xFF)) * toward
        val ng = ((p shr 8) and 0xFF) + (tg - ((p shr 8) and 0xFF)) * toward
        val nb = (p and 0xFF) + (tb - (p and 0xFF)) * toward
        // maxOf keeps alpha from falling, so smudging from a faint area never erases an opaque
        // one.
        val na = maxOf(qa, qa + (t - qa) * amount)
        pixels[idx] = ((na * 255).toInt().coerceIn(0, 255) shl 24) or
            (nr.toInt().coerceIn(0, 255) shl 16) or (ng.toInt().coerceIn(0, 255) shl 8) or nb.toInt().coerceIn(0, 255)
    }

    /** Map the stroke path `(x0,y0)→(x1,y1)` to dab centres spaced about [spacing] px apart
     *  (at least one, ending at the path's end). */
    companion object {
        fun steps(x0: Float, y0: Float, x1: Float, y1: Float, spacing: Float): List<Pair<Float, Float>> {
            val dx = x1 - x0; val dy = y1 - y0
            // Spacing is held to at least 0.5 px to bound the dab count; a 10 px path at spacing 4
            // gives n = 2, dabs at 5 and 10 px, never the start point.
            val n = max(1, sqrt(dx * dx + dy * dy).div(max(0.5f, spacing)).toInt())
            return (1..n).map { i -> (dx * i / n + x0) to (i * dy / n + y0) }
        }
    }

    /** Read the `(2r+1)²` patch under (cx,cy) as premultiplied RGBA (transparent off-canvas) into [out]. */
    private fun sample(cx: Float, cy: Float, r: Int, out: FloatArray) {
        val d = 2 * r + 1
        val ox = cx.toInt() - r; val oy = cy.toInt() - r
        for (j in 0 until d) for (i in 0 until d) {
            val x = ox + i; val y = oy + j
            val p = if (x in 0 until width && y in 0 until height) pixels[y * width + x] else 0
            val a = (p ushr 24) / 255f
            val base = (j * d + i) * 4
            out[base] = a
            out[base + 1] = ((p shr 16) and 0xFF) * a
            out[base + 2] = ((p shr 8) and 0xFF) * a
            out[base + 3] = (p and 0xFF) * a
        }
    }

    /** Premultiplied mix of the pixel at [i] toward mean colour `(tr,tg,tb,ta)` by [w]. */
    private fun mix(i: Int, ta: Float, tr: Float, tg: Float, tb: Float, w: Float) {
        val p = pixels[i]
        val sa = (p ushr 24) / 255f
        val outA = sa + (ta - sa) * w
        val outR = ((p shr 16 and 0xFF) * sa) + (tr - (p shr 16 and 0xFF) * sa) * w
        val outG = ((p shr 8 and 0xFF) * sa) + (tg - (p shr 8 and 0xFF) * sa) * w
        val outB = ((p and 0xFF) * sa) + (tb - (p and 0xFF) * sa) * w
        // Near-zero alpha would blow up the un-premultiply division, so the pixel is cleared to
        // fully transparent instead.
        if (outA <= 0.001f) { pixels[i] = 0; return }
        val oa = (outA * 255).toInt().coerceIn(0, 255)
        pixels[i] = (oa shl 24) or ((outR / outA).toInt().coerceIn(0, 255) shl 16) or
            ((outG / outA).toInt().coerceIn(0, 255) shl 8) or (outB / outA).toInt().coerceIn(0, 255)
    }

    /** Visit every pixel inside the dab with its [falloff] weight — the shared dab traversal. */
    private inline fun forEachInDab(cx: Float, cy: Float, radius: Float, block: (idx: Int, w: Float) -> Unit) {
        // Radius is held to at least 1 so falloff never divides by zero or a negative.
        val r = max(1f, radius)
        val minX = max(0, (cx - r).toInt()); val maxX = min(width - 1, (cx + r).toInt())
        val minY = max(0, (cy - r).toInt()); val maxY = min(height - 1, (cy + r).toInt())
        var y = minY
        while (y <= maxY) {
            var x = minX
            while (x <= maxX) {
                val dx = x - cx; val dy = y - cy
                val w = falloff(dx * dx + dy * dy, r)
                if (w > 0f) block(y * width + x, w)
                x++
            }
            y++
        }
    }
}
