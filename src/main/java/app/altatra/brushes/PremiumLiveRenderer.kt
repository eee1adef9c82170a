/*
 * Draws animated brush effects onto an Android Canvas along a stroke geometry from
 * EffectBrushRenderer, choosing the effect by name. draw resamples the geometry into n+1 samples
 * packed as x, y, angle triples, and each branch lays its shapes over those samples, using phase
 * to move them between frames. One Paint is made per call, and every helper resets it through fill
 * or stroke before use, so no shape inherits settings from an earlier one. Colours come either
 * from the base colour via shade or from a precomputed hue table via hue.
 */
package app.altatra.brushes

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/** Animated premium brushes: Twinkle, Bubbles, Rainbow, Ants, Flame, Pulse, Snake, Slither. */
internal object PremiumLiveRenderer {
    /**
     * A table of 1024 colours around the hue circle at fixed saturation and full value, so hue()
     * can index into it instead of converting HSV on every draw.
     */
    private val spectrum = IntArray(1024) { i ->
        Color.HSVToColor(floatArrayOf(i * 360f / 1024f, .78f, 1f))
    }

    /**
     * s scales every shape, and phase is fed to sin and cos as radians, so phase / 2π gives the
     * fraction of the animation cycle. An effect key that matches no branch draws nothing.
     */
    fun draw(c: Canvas, effect: String, g: EffectBrushRenderer.Geometry, s: Float, base: Int, phase: Float) {
        // A trailing _v2 maps onto the same branch, so the versioned names draw identically.
        val key = effect.removeSuffix("_v2")
        val len = g.length()
        val sp = s * .18f
        // Roughly one sample per .18 s of length. With s = 10 and len = 100, sp = 1.8 and n =
        // ceil(55.6) = 56. The clamp keeps at least one segment and caps the work at 480.
        val n = ceil(len / max(sp, .3f)).toInt().coerceIn(1, 480)
        // A near-zero length gets a step of 1, so the sample spacing is never zero.
        val part = g.samplePoints(n, if (len < .001f) 1f else len / n)
        val p = Paint(Paint.ANTI_ALIAS_FLAG).apply { strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND }
        when (key) {
            "live_snake" -> {
                val spine = Path(); val body = Path(); val poly = FloatArray((n + 1) * 2); val rs = FloatArray(n + 1)
                for (i in 0..n) {
                    val t = i.toFloat() / n; val x = part[i * 3]; val y = part[i * 3 + 1]; val a = part[i * 3 + 2]
                    // The wave advances one radian per 1.8 s of length and moves toward the end as
                    // phase grows. sin(π t) tapers it to zero at both ends, so the tail tip and
                    // the head stay on the stroke.
                    val wave = sin(t * len / max(s * 1.8f, .1f) - phase) * s * .24f * sin(PI * t).toFloat()
                    // The offset goes along the normal (-sin a, cos a) of the sample direction.
                    val px = x - sin(a) * wave; val py = y + cos(a) * wave
                    // The half-width grows from .055 s at the tail to .455 s at t = 1, so the body
                    // thickens toward the head.
                    poly[i * 2] = px; poly[i * 2 + 1] = py; rs[i] = s * (.055f + sqrt(t) * .4f)
                    // body outline: one edge walked forward here, the other walked back below
                    val ex = px - sin(a) * rs[i]; val ey = py + cos(a) * rs[i]
                    if (i == 0) { body.moveTo(ex, ey); spine.moveTo(px, py) } else { body.lineTo(ex, ey); spine.lineTo(px, py) }
                }
                // Walking back along the opposite normal joins the two edges into one closed
                // outline.
                for (i in n downTo 0) { val a = part[i * 3 + 2]; body.lineTo(poly[i * 2] + sin(a) * rs[i], poly[i * 2 + 1] - cos(a) * rs[i]) }
                body.close(); fill(p, base); c.drawPath(body, p); stroke(p, shade(base, .45f), s * .055f); c.drawPath(body, p)
                stroke(p, shade(base, 1.6f), sp, 180); c.drawPath(spine, p)
                // The scale count is ceil(len / max(.65 s, 1)). With len = 100 and s = 10 that is
                // 16, so i runs 1..15. Starting at 1 and stopping before the count keeps scales
                // off both end samples.
                for (i in 1 until ceil(len / max(s * .65f, 1f)).toInt().coerceIn(1, 100)) {
                    // Maps scale i onto a sample index. For i = 1 of 16 with n = 56, idx = 3.
                    val idx = (i.toFloat() / ceil(len / max(s * .65f, 1f)).toInt().coerceIn(1, 100) * n).toInt()
                    c.save(); c.translate(poly[idx * 2], poly[idx * 2 + 1]); c.rotate(part[idx * 3 + 2] * 180 / PI.toFloat())
                    stroke(p, shade(base, .55f), s * .035f, 155); c.drawArc(RectF(-s * .17f, -rs[idx] * .7f, s * .17f, rs[idx] * .7f), -75f, 150f, false, p); c.restore()
                }
                // The head angle is taken from the chord back to a point .8 s behind the tip
                // rather than from the last sample. With s = 10 and len = 100 that point lies at t
                // = .92.
                val tp = point(n, part, 1f); if (len > .001f) { val bp = point(n, part, (1f - .8f * s / len).coerceAtLeast(0f)); tp[2] = atan2(tp[1] - bp[1], tp[0] - bp[0]) }
                c.save(); c.translate(tp[0], tp[1]); c.rotate(tp[2] * 180 / PI.toFloat()); fill(p, base); c.drawOval(RectF(-s * .4f, -s * .5f, s * .7f, s * .5f), p)
                stroke(p, shade(base, .45f), s * .05f); c.drawOval(RectF(-s * .4f, -s * .5f, s * .7f, s * .5f), p)
                for (side in listOf(-1f, 1f)) { dot(base, c, p, s * .27f, side * s * .3f, sp, Color.WHITE); dot(base, c, p, s * .33f, side * s * .3f, s * .085f, 0xFF202339.toInt()); dot(base, c, p, s * .35f, side * s * .34f, s * .025f, Color.WHITE) }
                // The tongue length swings between .3 s and .5 s as phase turns.
                val tongue = s * (.3f + .1f * (1f + sin(phase))); stroke(p, 0xFFC52F64.toInt(), s * .065f); c.drawLine(s * .68f, 0f, s * .68f + tongue, 0f, p); c.drawLine(s * .68f + tongue, 0f, s * .8f + tongue, -s * .09f, p); c.drawLine(s * .68f + tongue, 0f, s * .8f + tongue, s * .09f, p); c.restore()
            }
            "live_bubbles" -> {
                // A zero-length stroke gets one still bubble at the first point. Its radius pulses
                // .027 s either side of .27 s.
                if (len < .001f) { val r = s * (.27f + .025f * sin(phase)); fill(p, base, 18); c.drawCircle(g.firstX, g.firstY, r, p); stroke(p, shade(base, .65f), s * .055f, 200); c.drawCircle(g.firstX, g.firstY, r, p); stroke(p, Color.WHITE, s * .055f, 220); c.drawArc(RectF(g.firstX - r * .75f, g.firstY - r * .75f, g.firstX + r * .75f, g.firstY + r * .75f), 200f, 65f, false, p) }
                for (i in 0..ceil(len / max(s * 1.6f, 1f)).toInt().coerceIn(1, 120)) {
                    // t is the bubble's life fraction. The .618034 step per index staggers
                    // neighbouring bubbles so they are at different stages, and the envelope fades
                    // each one in and out.
                    val u = i.toFloat(); val b = point(n, part, u / ceil(len / max(s * 1.6f, 1f)).toInt().coerceIn(1, 120)); val t = ((phase / (2f * PI).toFloat()) + u * .618034f) % 1f; val vis = envelope(t)
                    // Over its life a bubble rises 2.3 s and grows from .2 s to .56 s in radius.
                    val x = b[0] + s * .25f * sin(phase + u); val y = b[1] - t * s * 2.3f; val r = s * (.2f + .36f * t); val h = u * .17f; fill(p, hue(h), (24 * vis).toInt()); c.drawCircle(x, y, r, p)
                    stroke(p, shade(hue(h), .55f), s * .095f, (170 * vis).toInt()); c.drawCircle(x, y, r, p)
                    // Three 120° arcs with hues one third apart form a rim of changing colour.
                    repeat(3) { k -> stroke(p, hue(h + k / 3f), s * .055f, (220 * vis).toInt()); c.drawArc(RectF(x - r, y - r, x + r, y + r), k * 120f, 120f, false, p) }
                    stroke(p, Color.WHITE, s * .065f, (235 * vis).toInt()); c.drawArc(RectF(x - r * .75f, y - r * .75f, x + r * .75f, y + r * .75f), 200f, 65f, false, p)
                }
            }
            "live_twinkle" -> for (i in 0..ceil(len / max(1.8f * s, 1f)).toInt().coerceIn(1, 130)) {
                // pulse stays between .25 and .5, so the star radius breathes within that fraction
                // of s.
                val u = i.toFloat(); val b = point(n, part, u / ceil(len / max(1.8f * s, 1f)).toInt().coerceIn(1, 130)); val pulse = .25f + .25f * (.5f + .5f * sin(phase + u * 1.3f)); val r = s * pulse
                // The layers are a faint large halo, a wobbling main star, and a small white core,
                // each drawn over the last.
                star(c, p, b[0], b[1], r * 1.6f, b[2], base, 28); star(c, p, b[0], b[1], r, b[2] + .15f * sin(phase + u), base); star(c, p, b[0], b[1], r * .55f, b[2], Color.WHITE, 225)
                dot(base, c, p, b[0] + s * .48f, b[1] - s * .35f, s * .06f, hue(u * .17f), 180)
            }
            "live_flame" -> for (i in 0..ceil(len / max(.95f * s, 1f)).toInt().coerceIn(1, 160)) {
                val u = i.toFloat(); val b = point(n, part, u / ceil(len / max(.95f * s, 1f)).toInt().coerceIn(1, 160)); val fh = (sin(phase + u * 1.4f) * .35f + 1.2f) * s; val sway = s * .3f * sin(phase + u)
                // The three tongues shrink by .22 each (z = 1, .78, .56) and are drawn from dark
                // to pale, so the pale core ends up on top.
                for (layer in 0..2) { val z = 1f - layer * .22f; val fp = Path().apply { moveTo(b[0] - s * .4f * z, b[1]); cubicTo(b[0] - s * .65f * z, b[1] - fh * .45f * z, b[0] + sway, b[1] - fh * .65f * z, b[0] + sway, b[1] - fh * z); cubicTo(b[0] + s * .65f * z, b[1] - fh * .45f * z, b[0] + s * .4f * z, b[1], b[0], b[1] + s * .08f); close() }; fill(p, intArrayOf(0xFFEC5937.toInt(), 0xFFFFB63D.toInt(), 0xFFFFED9B.toInt())[layer], if (layer == 0) 220 else 245); c.drawPath(fp, p) }
                // Each spark climbs from 1.4 s to 2.2 s above the base over its cycle and is
                // staggered per index like the bubbles.
                val spark = (phase / (2f * PI).toFloat() + u * .381966f) % 1f; dot(base, c, p, b[0] + sin(phase + u) * s * .45f, b[1] - s * (1.4f + .8f * spark), s * .065f, 0xFFFFC756.toInt(), (210 * envelope(spark)).toInt())
            }
            "live_slither" -> {
                fun sine(off: Float, amp: Float): Path {
                    // Builds a wave path along the stroke. The wave is tapered by sin(π u), plus a
                    // constant lateral offset off.
                    val pth = Path(); for (i in 0..n) { val u = i.toFloat() / n; val a = part[i * 3 + 2]; val w = sin(u * len / max(1.5f * s, .1f) - phase) * amp * sin(PI * u).toFloat() + off; val x = part[i * 3] - sin(a) * w; val y = part[i * 3 + 1] + cos(a) * w; if (i == 0) pth.moveTo(x, y) else pth.lineTo(x, y) }; return pth
                }
                // Four passes: a dark outline, the body, a highlight, and a thin white line offset
                // toward one side.
                val amp = s * .65f; stroke(p, shade(base, .45f), s * 1.1f); c.drawPath(sine(0f, amp), p); stroke(p, base, s * .88f); c.drawPath(sine(0f, amp), p); stroke(p, shade(base, 1.6f), s * .26f, 210); c.drawPath(sine(0f, amp), p); stroke(p, Color.WHITE, s * .07f, 160); c.drawPath(sine(-s * .17f, amp), p)
            }
            "live_rainbow" -> {
                stroke(p, Color.WHITE, s * 1.5f, 30); c.drawPath(g.path, p)
                // Hue advances one full cycle per max(18 s, 100) of length and scrolls with phase.
                // Each of the three bands is shifted .1 in hue and drawn .3 s narrower than the
                // one before.
                repeat(3) { l -> for (i in 1..n) { val t = i.toFloat() / n * len / max(18 * s, 100f) + phase / (2f * PI).toFloat(); stroke(p, hue(t + l * .1f), s * (.95f - l * .3f), 255); c.drawLine(part[(i - 1) * 3], part[(i - 1) * 3 + 1], part[i * 3], part[i * 3 + 1], p) } }
                // Three sparkles travel along the path a third of a cycle apart, each swaying
                // sideways and scaling by the envelope.
                stroke(p, Color.WHITE, s * .055f, 110); c.drawPath(g.path, p); repeat(3) { i -> val t = ((phase / (2f * PI).toFloat()) + i / 3f) % 1f; val b = point(n, part, t, sin(phase + i.toFloat()) * s * .18f); star(c, p, b[0], b[1], (.12f + .18f * envelope(t)) * s, phase * .25f, Color.WHITE, (220 * envelope(t)).toInt()) }
            }
            "live_ants" -> {
                val spacing = max(1f, 2.5f * s); val count = ceil(len / spacing).toInt().coerceIn(1, 120)
                repeat(count) { i ->
                    val d: Float
                    // d is each ant's position along the path. Evenly spaced half-step offsets
                    // plus the cycle fraction make the ants march toward the end and wrap around.
                    if (len < .001f) { d = .5f } else { val raw = i.toFloat() + .5f; d = ((raw / count) + phase / (2f * PI).toFloat()) % 1f }
                    // Alpha fades over the last fifteenth at each end. For example, d = .03 gives
                    // 255 · .45 = 114.
                    val b = point(n, part, d); val alpha = (255 * min(1f, min(d * 15f, (1f - d) * 15f))).toInt()
                    c.save(); c.translate(b[0], b[1]); c.rotate(b[2] * 180 / PI.toFloat())
                    for (k in -1..1) {
                        val off = k * s * .18f; stroke(p, shade(base, .5f), s * .045f, alpha); val wig = sin(phase * 2f + i + k) * s * .12f
                        for (lat in listOf(-1f, 1f)) { c.drawLine(off, 0f, off + wig, lat * s * .32f, p) }
                        // The k = 1 segment, forward along +x after the rotation, is drawn larger
                        // as the head.
                        dot(base, c, p, k * s * .22f, 0f, s * if (k == 1) .15f else .12f, base, alpha)
                    }
                    // The eye and the two antennae sit ahead of the head segment.
                    dot(base, c, p, s * .27f, -s * .06f, s * .035f, Color.WHITE, alpha); stroke(p, base, s * .035f, alpha); c.drawLine(s * .3f, -s * .08f, s * .48f, -s * .22f, p); c.drawLine(s * .3f, s * .08f, s * .48f, s * .22f, p); c.restore()
                }
            }
            "live_pulse" -> {
            if (len < .001f) { dot(base, c, p, g.firstX, g.firstY, s * .3f, base); dot(base, c, p, g.firstX, g.firstY, s * .12f, Color.WHITE, (100 + 70f * sin(phase)).toInt()) }
            stroke(p, shade(base, .5f), s * .58f); c.drawPath(g.path, p); stroke(p, base, s * .37f); c.drawPath(g.path, p)
            for (i in 0..n) {
                // The cosine raised to the ninth power gives one narrow bright bump that moves
                // toward the end as phase grows, and the envelope hides it near both ends. Glow
                // dots appear only where the bump is visible; white dots are placed on every third
                // sample.
                val t = i.toFloat() / n; val dist = (.5f + .5f * cos(t * 2f * PI.toFloat() - phase)).pow(9) * envelope(t); if (dist > .005f) { val b = i * 3; dot(base, c, p, part[b], part[b + 1], s * (.16f + .18f * dist), shade(base, 1.5f), (80 + 175 * dist).toInt()) }; if (i % 3 == 0) { val b = i * 3; dot(base, c, p, part[b], part[b + 1], s * .09f, Color.WHITE, (200 * dist).toInt()) }
            } }
            else -> {}
        }
    }

    /**
     * Scales each channel by f and clamps it to 0..255. Color.rgb returns an opaque colour, so any
     * alpha in the input is dropped.
     */
    private fun shade(color: Int, f: Float): Int = Color.rgb((Color.red(color) * f).toInt().coerceIn(0, 255), (Color.green(color) * f).toInt().coerceIn(0, 255), (Color.blue(color) * f).toInt().coerceIn(0, 255))
    /**
     * Wraps any value, negatives included, into 0..1. For example, -0.25 becomes .75, which is
     * index 768.
     */
    private fun hue(value: Float): Int { val v = ((value % 1f) + 1f) % 1f; return spectrum[(v * 1024).toInt().coerceIn(0, 1023)] }
    /**
     * Setting alpha after color overrides the colour's own alpha. Clearing the shader and path
     * effect keeps the shared Paint plain.
     */
    private fun fill(p: Paint, color: Int, alpha: Int = 255) { p.shader = null; p.pathEffect = null; p.style = Paint.Style.FILL; p.color = color; p.alpha = alpha.coerceIn(0, 255) }
    private fun stroke(p: Paint, color: Int, width: Float, alpha: Int = 255) { fill(p, color, alpha); p.style = Paint.Style.STROKE; p.strokeWidth = width.coerceAtLeast(.1f) }
    private fun dot(base: Int, c: Canvas, p: Paint, x: Float, y: Float, r: Float, color: Int = base, alpha: Int = 255) { fill(p, color, alpha); c.drawCircle(x, y, r.coerceAtLeast(.1f), p) }
    /**
     * Linearly interpolates between samples i and i+1. For n = 4 and t = .6: f = 2.4, i = 2, u =
     * .4. At t = 1, i = n-1 and u = 1, which lands exactly on the last sample. The angle is taken
     * from sample i, and lateral shifts the point along that sample's normal.
     */
    private fun point(n: Int, part: FloatArray, t: Float, lateral: Float = 0f): FloatArray { val f = t.coerceIn(0f, 1f) * n; val i = f.toInt().coerceAtMost(n - 1); val u = f - i; val o = i * 3; val a = part[o + 2]; return floatArrayOf(part[o] * (1f - u) + part[o + 3] * u - sin(a) * lateral, part[o + 1] * (1f - u) + part[o + 4] * u + cos(a) * lateral, a) }
    /**
     * sin²(π t) is 0 at both ends and 1 at t = .5.
     */
    private fun envelope(t: Float): Float { val u = sin(PI * t.coerceIn(0f, 1f)).toFloat(); return u * u }
    /**
     * Eight vertices 45° apart alternate between r and .2 r, giving a four-pointed star turned by
     * rot.
     */
    private fun star(c: Canvas, p: Paint, x: Float, y: Float, r: Float, rot: Float, color: Int, alpha: Int = 255) { val pth = Path(); repeat(8) { i -> val a = rot + i * PI.toFloat() / 4f; val rr = if (i % 2 == 0) r else r * .2f; val px = x + cos(a) * rr; val py = y + sin(a) * rr; if (i == 0) pth.moveTo(px, py) else pth.lineTo(px, py) }; pth.close(); fill(p, color, alpha); c.drawPath(pth, p) }
}
