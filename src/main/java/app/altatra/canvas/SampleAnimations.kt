package app.altatra.canvas

import androidx.ink.brush.InputToolType
import androidx.ink.strokes.MutableStrokeInputBatch
import androidx.ink.strokes.Stroke

import app.altatra.brushes.BrushCatalog
import app.altatra.doc.Mark

import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

/**
 * Procedural sample flipbook clips. Each clip is a list of stroke [Mark]s (each carrying a
 * [Mark.Ink.frame]) on one layer, drawn through the brush catalog.
 */
object SampleAnimations {
    const val FRAMES = 60        // frames per loop
    const val FPS = 12

    val kinds = listOf("ball", "flower", "rocket")

    /** Sound cues keyed by frame for the given clip kind. */
    fun cues(kind: String): Map<Int, app.altatra.engine.Sfx> = when (kind) {
        "ball" -> buildMap {
            // one bounce cue per impact (2.5·f / FRAMES wraps at frames 0, 24, 48)
            (0 until FRAMES).filter { ((2.5f * it / FRAMES) % 1f) < (0.5f / 12f) }
                .forEach { put(it, app.altatra.engine.Sfx.Bounce) }
        }
        "flower" -> mapOf(24 to app.altatra.engine.Sfx.Sparkle, 45 to app.altatra.engine.Sfx.Pop)
        else -> mapOf(18 to app.altatra.engine.Sfx.Whoosh, 40 to app.altatra.engine.Sfx.Whoosh)
    }

    /**
     * Builds the [FRAMES]-frame clip for [kind]; every mark is on [layer] and stamped with the
     * frame it belongs to.
     */
    fun build(kind: String, w: Float, h: Float, layer: Long): List<Mark> {
        val marks = mutableListOf<Mark>()
        for (f in 0 until FRAMES) {
            // p runs from 0 to 59/60 and never reaches 1. Because of this, periodic terms do not
            // repeat frame 0 at the end of the loop.
            val p = f / FRAMES.toFloat()
            // Each frame gets a new Pen, so its marks only carry that frame's index.
            val pen = Pen(w, h, layer, f.toLong())
            when (kind) {
                "ball" -> ball(pen, p)
                "flower" -> flower(pen, p)
                else -> rocket(pen, p)
            }
            marks += pen.out
        }
        return marks
    }

    // ── Pen: turns point lists into real strokes on a layer, stamped with a frame ──
    private class Pen(val w: Float, val h: Float, val layer: Long, val frame: Long) {
        val out = mutableListOf<Mark>()

        /** A polyline at [size] px-scale through catalog [brush]; points are stamped 8 ms apart. */
        fun line(brush: String, color: Long, size: Float, pts: List<Pair<Float, Float>>) {
            // Strokes need at least two inputs, so a single point draws nothing.
            if (pts.size < 2) return
            val spec = BrushCatalog.get(brush)
            val batch = MutableStrokeInputBatch().apply {
                pts.forEachIndexed { i, (x, y) ->
                    add(InputToolType.STYLUS, x * w, y * h, i * 8L, pressure = 0.8f)
                }
            }
            // The brush size scales with canvas width, so size 60 on a 1000 px wide canvas gives a
            // width of 60.
            out += Mark.Ink(layer, spec.id,
                Stroke(spec.brush(color.toInt(), w * size / 1000f), batch), frame)
        }

        /** Outline an ellipse in normalized canvas units, optionally rotated. */
        fun ellipse(brush: String, color: Long, size: Float, cx: Float, cy: Float, rx: Float,
                    ry: Float, rot: Float = 0f) {
            // This uses 41 points, with i = 40 repeating i = 0 so the outline closes.
            val pts = (0..40).map { i ->
                val a = (i / 40f) * 2f * Math.PI.toFloat()
                val ox = cos(a) * rx; val oy = sin(a) * ry
                // rotate with aspect correction so the shape stays round in pixel space
                val px = ox * cos(rot) + cx - oy * sin(rot) * h / w
                // The y offset is scaled by w/h and the x offset by h/w. Rotation then happens in
                // pixel space, so rotated ellipses are not sheared on non-square canvases.
                val py = ox * sin(rot) * w / h + oy * cos(rot)
                px to (cy + py)
            }
            line(brush, color, size, pts)
        }

        /** A filled disc made of concentric rings. [rx]/[ry] are normalized x/y radii. */
        fun disc(color: Long, cx: Float, cy: Float, rx: Float, ry: Float) {
            // The rings shrink by 0.22 in steps of 1, 0.78, 0.56, 0.34 and 0.12. That gives five
            // rings, drawn with a wide marker so they blend into a fill.
            var s = 1f
            while (s > 0.05f) {
                ellipse("marker", color, 60f, cx, cy, rx * s, ry * s)
                s -= 0.22f
            }
        }
    }

    /** Rubber ball, squash & stretch: hops along a parabola 2.5 times per loop while travelling
     *  across, squashing wide & flat at the ground and stretching tall while moving fast. */
    private fun ball(pen: Pen, t: Float) {
        // Two and a half hops per loop means the ball is mid-arc at frame 0 when the loop wraps
        // back, so the last frame does not join up with the first. With FRAMES = 60, u wraps to
        // zero at frames 0, 24 and 48, which are the Bounce cue frames.
        val u = (2.5f * t) % 1f                       // 2.5 bounces per loop
        val h0 = 4f * u * (1f - u)                    // 0 at impact, 1 at apex
        val fall = abs(1f - 2f * u)                   // 1 at impact, 0 at apex
        val anticipate = h0 < 0.08f                   // close to the ground
        // On contact h0 is near 0, so sx is about 1.35. Because h0 < 0.08 here, sx stays above
        // 1.03, so the squash branch below always wins over the stretch.
        val sx = if (anticipate) 1.35f - 4f * h0 else 1f     // briefly wide on contact
        val sy = if (sx > 1f) 1f else 1f + 0.3f * fall * fall
        val cx = 0.15f + 0.7f * t                     // travels left → right across the loop
        val r = 0.09f
        // Dividing one radius by the other and multiplying the other keeps the area near constant.
        // For example, sx = 1.35 and sy = 1 give rx ≈ 0.12 and ry ≈ 0.067 before aspect
        // correction.
        val rx = sx * r / sy
        // ry is in normalized height units. Multiplying by w/h makes the ball look round in pixels
        // on a non-square canvas.
        val ry = r / sx * sy * (pen.w / pen.h)
        // Subtracting ry sets the bottom of the ball on the ground line at y = 0.78, whatever the
        // squash is.
        val cy = 0.78f - ry - 0.45f * h0
        pen.line("pencil", 0xFF3A3358, 10f, listOf(0.05f to 0.78f, 0.95f to 0.78f)) // ground
        // soft shadow just below the ground line, shrinking as the ball rises
        pen.ellipse("airbrush", 0x553A3358, 40f, cx, 0.78f + 0.01f, (1.2f - 0.6f * h0) * r,
            0.012f, rot = 0f)
        // body, outline and highlight
        pen.disc(0xFFFF4F9A, cx, cy, rx, ry)
        pen.ellipse("ink", 0xFF2A2058, 8f, cx, cy, rx, ry)
        pen.ellipse("marker", 0xCCFFFFFF, 14f, cx - 0.35f * rx, cy - 0.4f * ry, rx * 0.18f, ry * 0.12f)
        // motion streaks above the ball while it moves fast
        if (fall > 0.6f && h0 > 0.15f) repeat(3) { i ->
            val dx = cx + (i - 1) * rx * 0.5f
            pen.line("pencil", 0x883A3358, 6f, listOf(dx to cy - 1.3f * ry, dx to cy - 2.2f * ry))
        }
    }

    /** Flower opening: the stem grows and sways, leaves unfold, petals pop open with an
     *  overshoot; a sun with spinning rays sits in the corner. */
    private fun flower(pen: Pen, t: Float) {
        val bloom = (t / 0.45f).coerceIn(0f, 1f)                // 0–0.45 growth
        // Petals start at t = 0.4, before growth ends at 0.45, so opening overlaps the last part
        // of the stem growth.
        val petal = ((t - 0.4f) / 0.35f).coerceIn(0f, 1f)       // petals open
        val sway = sin(t * 2f * Math.PI.toFloat() * 2f) * 0.02f
        val cx = 0.5f + sway; val top = 0.85f - 0.45f * bloom
        pen.line("crayon", 0xFF6B4A2E, 30f, listOf(0.1f to 0.86f, 0.9f to 0.86f)) // ground
        // stem bends with the sway
        val stem = (0..20).map { i -> val u = i / 20f; (0.5f + sway * u * u) to (0.85f + (top - 0.85f) * u) }
        pen.line("brushpen", 0xFF2E9E5A, 22f, stem)
        // leaves scale in with the growth
        if (bloom > 0.5f) {
            // This maps bloom from 0.5–1 onto a leaf scale of 0–1.
            val ls = (bloom - 0.5f) * 2f
            pen.ellipse("marker", 0xFF3CC46E, 30f, 0.44f, 0.72f, 0.06f * ls, 0.02f * ls, rot = -0.5f)
            pen.ellipse("marker", 0xFF3CC46E, 30f, 0.56f + 0.4f * sway, 0.66f, 0.06f * ls, 0.02f * ls, rot = 0.5f)
        }
        if (petal > 0f) {
            // The sine term is zero when petal is 0 or 1 and peaks at 1.15 times at petal 0.5. The
            // petals overshoot and then settle at full size.
            val s = petal * (sin(petal * Math.PI.toFloat()) * 0.15f + 1f)   // overshooting petals
            repeat(6) { i ->
                val a = (i / 6f) * 2f * Math.PI.toFloat() + t * 0.6f
                val pr = s * 0.055f
                pen.disc(if (i % 2 == 0) 0xFFFF6CC4 else 0xFFB28BFF,
                    cx + cos(a) * 0.09f * s, top + sin(a) * 0.09f * s * pen.w / pen.h, pr, pen.w * pr / pen.h)
            }
            val cr = s * 0.045f
            pen.disc(0xFFFFC94D, cx, top, cr, pen.w * cr / pen.h)    // centre
        } else {
            pen.disc(0xFF3CC46E, cx, top, 0.02f, pen.w * 0.02f / pen.h)   // closed bud
        }
        // sun + spinning rays
        pen.disc(0xFFFFC94D, 0.82f, 0.15f, 0.06f, pen.w * 0.06f / pen.h)
        repeat(8) { i ->
            val a = (i / 8f) * 2f * Math.PI.toFloat() + 2f * t
            pen.line("marker", 0xFFFFB020, 14f,
                listOf((0.82f + cos(a) * 0.09f) to (0.15f + sin(a) * 0.09f * pen.w / pen.h),
                    (0.82f + cos(a) * 0.12f) to (0.15f + sin(a) * 0.12f * pen.w / pen.h)))
        }
    }

    /** Rocket blast-off: twinkling starfield, shaking on the pad, then an accelerating climb
     *  with a flickering flame and smoke puffs. */
    private fun rocket(pen: Pen, t: Float) {
        // twinkling starfield
        repeat(14) { i ->
            val sx = (i * 37 % 100) / 100f; val sy = (i * 61 % 70) / 100f
            // The star size varies between 0.006 and 0.016. The phase offset i keeps the stars
            // from twinkling in step.
            val tw = 0.006f + 0.01f * (0.5f + 0.5f * sin(12f * t + i))
            pen.line("marker", 0xFFFFFFFF, 6f, listOf((sx - tw) to sy, (sx + tw) to sy))
            pen.line("marker", 0xFFFFFFFF, 6f, listOf(sx to (sy - tw), sx to (sy + tw)))
        }
        // The rocket stays on the pad for the first 30% of the loop. After that the climb uses
        // up², so it accelerates and reaches topY = -0.3, which is off the canvas, by the last
        // frame.
        val up = ((t - 0.3f) / 0.7f).coerceIn(0f, 1f)            // sits on the pad, then climbs
        // Shake only happens while the rocket sits on the pad and stops at liftoff.
        val shake = if (t < 0.3f) sin(200f * t) * 0.006f else 0f
        val cx = 0.5f + shake; val topY = 0.7f - 1.0f * up * up; val rad = 0.06f
        val ry = pen.w * 0.16f / pen.h                            // body's vertical radius
        pen.line("pencil", 0xFF8C8FB0, 14f, listOf(0.3f to 0.86f, 0.7f to 0.86f)) // pad
        // rocket: body + nose + fins + porthole
        pen.disc(0xFFE9E3FF, cx, topY, rad, ry)
        pen.line("marker", 0xFFFF4F9A, 40f, listOf(cx - 0.048f to topY - ry * 0.7f,
            cx to topY - ry * 1.35f, cx + 0.048f to topY - ry * 0.7f))
        pen.line("marker", 0xFF7C5CFF, 34f, listOf((cx - 0.06f) to topY + ry * 0.5f,
            (cx - 0.102f) to topY + ry * 1.1f, (cx - 0.06f) to topY + ry * 0.9f))
        pen.line("marker", 0xFF7C5CFF, 34f, listOf((cx + 0.06f) to topY + ry * 0.5f,
            (cx + 0.102f) to topY + ry * 1.1f, (cx + 0.06f) to topY + ry * 0.9f))
        pen.disc(0xFF6CE8FF, cx, topY - ry * 0.2f, 0.024f, pen.w * 0.024f / pen.h)      // window
        // engine flame — length grows with the climb and flickers over frames
        val flame = 0.05f + 0.12f * up + sin(90f * t) * 0.02f
        val base = topY + ry * 0.95f
        pen.line("neon", 0xFFFFB020, 50f, listOf(cx to base, cx to (base + flame)))
        pen.line("neon", 0xFFFF4F9A, 26f, listOf(cx to base, cx to (base + flame * 0.6f)))
        // smoke puffs spreading from the pad after liftoff
        if (up > 0f) repeat(4) { i ->
            val e = (i * 0.2f + up * 3f).coerceAtMost(1.5f)
            val col = 0x66C9C3E6L
            pen.disc(col, 0.5f + (i - 1.5f) * 0.09f * e, 0.83f, 0.05f * e, 0.03f * e)
        }
    }
}
