/*
 * Draws a row of small animated cartoon figures along a stroke, one per sample point, with the
 * figure chosen by a kind string. draw gets the stroke length, picks a sample count and spacing,
 * and receives x, y and heading triples; for each sample it moves and scales the canvas to that
 * point and draws one figure in unit coordinates. All local helpers share one Paint. The phase
 * argument, offset per sample, drives every wobble, bob and blink, so redrawing with a new phase
 * animates the row.
 */
package app.altatra.brushes

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin

internal object LegacyLivePackRenderer {
    /**
     * Per-sample tint, chosen by index modulo 5 so neighbours differ. Each entry's red plus green
     * plus blue exceeds 440 (0xFFFF658A gives 255+101+138 = 494), so a tinted blob wider than 0.28
     * always gets an Ink rim.
     */
    private val Palette = intArrayOf(0xFFFF658A.toInt(), 0xFFFFC75A.toInt(), 0xFF56D8BB.toInt(), 0xFF6DABFF.toInt(), 0xFFB28AFF.toInt())
    private const val Ink = 0xFF1C1E37.toInt()

    /**
     * s is the figure size in canvas units, since shapes are authored roughly within ±1 and scaled
     * by s. base colours the main bodies, and phase, in radians, feeds the sine and cosine
     * animation.
     */
    fun draw(c: Canvas, kind: String, g: EffectBrushRenderer.Geometry, s: Float, base: Int, phase: Float) {
        val length = g.length()
        val spacing = max(s * 2.8f, 1f)
        // Example: s = 10 gives spacing 28, so a 100-unit stroke needs ceil(3.57) = 4 samples. A
        // zero-length stroke still gets 1 after the clamp.
        val count = ceil(length / spacing).toInt().coerceIn(1, 140)
        // When the cap of 140 applies, spacing is stretched so the samples still span the stroke.
        // Length 10000 with spacing 28 exceeds 3920, so spacing becomes 71.43.
        val actualSpacing = if (length > spacing * 140f) length / 140f else spacing
        // x, y and heading angle for each sample
        val points = g.samplePoints(count, actualSpacing)
        // One Paint serves every shape of every sample, so each shape sets its colour, style and
        // width right before drawing instead of relying on what the previous shape left.
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND; typeface = Typeface.create("sans-serif", Typeface.BOLD); textAlign = Paint.Align.CENTER }

        // Resets to an opaque fill: alpha is forced to 255 after the colour is set. Clearing the
        // shader keeps the UFO beam gradient from carrying into later shapes.
        fun fill(color: Int) {
            paint.color = color
            paint.alpha = 255
            paint.style = Paint.Style.FILL
            paint.pathEffect = null
            paint.shader = null
        }

        // Width is in unit space, so the default 0.09 becomes 0.9 canvas units when s is 10.
        fun stroke(color: Int, width: Float = 0.09f) {
            fill(color)
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = width
        }

        // Leaves the Paint as an Ink stroke if a rim was drawn, otherwise as a fill of color. A
        // white eye of radius 0.28 gets no rim because the test is strictly greater; a 0.65 body
        // in a light base colour does.
        fun blob(cx: Float, cy: Float, r: Float, color: Int) {
            fill(color)
            c.drawCircle(cx, cy, r, paint)
            // large light blobs get a dark rim
            if (r > 0.28f && Color.red(color) + Color.green(color) + Color.blue(color) > 440) { stroke(Ink, 0.045f); c.drawCircle(cx, cy, r, paint) }
        }

        // Takes a flat x, y list and draws it with whatever style the Paint holds. close = false
        // leaves an open polyline, used for stroked shapes such as the 1, 4 and 7 digits.
        fun poly(values: FloatArray, close: Boolean = true) {
            val shape = Path()
            shape.moveTo(values[0], values[1])
            for (k in 2 until values.size step 2) shape.lineTo(values[k], values[k + 1])
            if (close) shape.close()
            c.drawPath(shape, paint)
        }

        // With wink set, cos(t) > 0.94 holds for about 11% of each 2π cycle, and during that span
        // the eyes become two Ink lines. Otherwise, white eyes of radius 0.16 hold pupils that
        // slide ±0.045 with sin(t).
        fun eyes(t: Float, eyeColor: Int, offsetY: Float = -0.12f, wink: Boolean = false) {
            if (wink && cos(t) > 0.94f) { stroke(Ink, 0.07f); c.drawLine(-0.30f, offsetY, -0.12f, offsetY, paint); c.drawLine(0.12f, offsetY, 0.30f, offsetY, paint) } else { blob(-0.22f, offsetY, 0.16f, eyeColor); blob(0.22f, offsetY, 0.16f, eyeColor); blob(-0.22f + sin(t) * 0.045f, offsetY, 0.075f, Ink); blob(0.22f + sin(t) * 0.045f, offsetY, 0.075f, Ink) }
        }
        // Sweeping 0° to 180° covers the lower half of the oval, because Android angles run
        // clockwise with y pointing down, so the arc curves like a mouth.
        fun smile(y: Float = 0.12f) { stroke(Ink, 0.065f); c.drawArc(RectF(-0.23f, y - 0.12f, 0.23f, y + 0.20f), 0f, 180f, false, paint) }

        // Runs count + 1 times so a final sample near the stroke end can appear. With spacing 28
        // and length 100, index 4 sits 12 past the end, under 25.2, so it is drawn; with length 86
        // it overshoots by 26 and is skipped.
        for (index in 0..count) {
            // past the first sample, skip degenerate strokes and samples beyond the stroke end
            if (index > 0 && (length < 0.001f || (index > 1 && index * actualSpacing - length > actualSpacing * 0.9f))) continue
            // Each sample's animation lags the previous one by 1.13 radians, so the figures wobble
            // out of step. bob moves a figure up to 0.22 units off its point.
            val t = phase + index * 1.13f; val bob = sin(t) * 0.22f; val tint = Palette[index % Palette.size]
            val offset = index * 3
            c.save()
            // restore sits in finally, so the canvas save stack stays balanced even if a branch
            // throws.
            try {
                c.translate(points[offset], points[offset + 1])
                // After the translate and scale by s, every branch coordinate is in unit space
                // centred on the sample point.
                c.scale(s, s)
                // Plane, ruler and worm convert the heading from radians to degrees so they face
                // along the stroke. UFO lights add 5 so the palette index stays non-negative for k
                // = -2. Popcorn lifts by -abs(sin t), so it only hops upward. The worm's eyes
                // reuse segment 6's offset sin(t - 3.6). Geometry spins with phase alone,
                // reversing on odd indices. Math always draws a bar, which index % 3 turns into a
                // plus, an equals sign or a lone bar. A kind that matches no branch draws nothing.
                when (kind) {
                    "pack_googly" -> { c.translate(0f, bob); blob(0f, 0f, 0.65f, base); blob(-0.25f, -0.02f, 0.28f, 0xFFFFFFFF.toInt()); blob(0.25f, -0.02f, 0.28f, 0xFFFFFFFF.toInt()); blob(-0.25f + sin(t) * 0.09f, cos(t) * 0.07f, 0.11f, Ink); blob(0.25f + cos(t) * 0.09f, sin(t) * 0.07f, 0.11f, Ink); stroke(Ink, 0.055f); c.drawArc(RectF(-0.30f, -0.58f, -0.03f, -0.30f), 200f, 110f, false, paint) }
                    "pack_ufo" -> { c.translate(0f, bob); fill(0xFF56D8BB.toInt()); paint.shader = LinearGradient(0f, 0.10f, 0f, 0.90f, 0x9956D8BB.toInt(), 0x0056D8BB, Shader.TileMode.CLAMP); poly(floatArrayOf(-0.22f, 0.10f, -0.58f, 0.90f, 0.58f, 0.90f, 0.22f, 0.10f)); fill(0xFF9CEBFA.toInt()); c.drawOval(RectF(-0.38f, -0.65f, 0.38f, 0.05f), paint); fill(base); c.drawOval(RectF(-0.80f, -0.15f, 0.80f, 0.25f), paint); for (k in -2..2) blob(k * 0.25f, 0.08f, 0.065f, Palette[(index + k + 5) % Palette.size]) }
                    "pack_plane" -> { c.translate(0f, bob); c.rotate(points[offset + 2] * 180f / PI.toFloat() + sin(t) * 12f); fill(0xFFE9F3FF.toInt()); poly(floatArrayOf(-0.80f, -0.55f, 0.85f, 0f, -0.80f, 0.55f, -0.40f, 0f)); stroke(base, 0.065f); poly(floatArrayOf(-0.80f, -0.55f, 0.85f, 0f, -0.80f, 0.55f, -0.40f, 0f)); c.drawLine(-0.40f, 0f, 0.85f, 0f, paint) }
                    "pack_balloon" -> { c.rotate(sin(t) * 12f); stroke(base, 0.05f); val string = Path(); string.moveTo(0f, 0f); string.cubicTo(0.32f, 0.35f, -0.30f, 0.60f, 0f, 0.95f); c.drawPath(string, paint); fill(tint); c.drawOval(RectF(-0.48f, -0.90f, 0.48f, 0.10f), paint); stroke(Ink, 0.045f); c.drawOval(RectF(-0.48f, -0.90f, 0.48f, 0.10f), paint); fill(tint); poly(floatArrayOf(-0.09f, 0.08f, 0f, -0.02f, 0.09f, 0.08f)); fill(0xFFFFFFFF.toInt()); c.drawOval(RectF(-0.28f, -0.69f, -0.16f, -0.40f), paint) }
                    "pack_ruler" -> { c.rotate(sin(t) * 12f + points[offset + 2] * 180f / PI.toFloat()); fill(tint); c.drawRoundRect(RectF(-0.92f, -0.30f, 0.92f, 0.30f), 0.07f, 0.07f, paint); stroke(Ink, 0.045f); c.drawRoundRect(RectF(-0.92f, -0.30f, 0.92f, 0.30f), 0.07f, 0.07f, paint); stroke(Ink, 0.035f); repeat(9) { i -> val x = -0.80f + i * 0.20f; c.drawLine(x, -0.28f, x, if (i % 2 == 0) 0.05f else -0.08f, paint) } }
                    "pack_worm" -> { c.rotate(points[offset + 2] * 180f / PI.toFloat()); for (h in 6 downTo 0) blob(-0.65f + h * 0.20f, sin(t - h * 0.60f) * 0.24f, 0.22f, if (h % 2 == 0) base else tint); c.translate(0.55f, sin(t - 3.6f) * 0.24f); c.scale(0.58f, 0.58f); eyes(t, 0xFFFFFFFF.toInt(), 0f) }
                    "pack_ghost" -> { c.translate(0f, bob); fill(0xFFE9E3FF.toInt()); val ghost = Path(); ghost.moveTo(-0.58f, 0.55f); ghost.lineTo(-0.58f, -0.10f); ghost.cubicTo(-0.58f, -0.95f, 0.58f, -0.95f, 0.58f, -0.10f); ghost.lineTo(0.58f, 0.55f); for (h in 4 downTo 0) ghost.lineTo(-0.58f + h * 0.232f, 0.49f + sin(t + h) * 0.13f); ghost.close(); c.drawPath(ghost, paint); stroke(Ink, 0.055f); c.drawPath(ghost, paint); eyes(t, 0xFFFFFFFF.toInt()); blob(0f, 0.24f, 0.10f, Ink) }
                    "pack_jelly" -> { c.translate(0f, bob); c.scale(1f + sin(t) * 0.13f, 1f - sin(t) * 0.13f); fill(tint); c.drawRoundRect(RectF(-0.65f, -0.65f, 0.65f, 0.60f), 0.32f, 0.32f, paint); stroke(Ink, 0.045f); c.drawRoundRect(RectF(-0.65f, -0.65f, 0.65f, 0.60f), 0.32f, 0.32f, paint); fill(0xFFFFFFFF.toInt()); c.drawRoundRect(RectF(-0.47f, -0.50f, -0.15f, -0.42f), 0.04f, 0.04f, paint); eyes(t, 0xFFFFFFFF.toInt(), wink = true); smile(); blob(-0.40f, 0.16f, 0.08f, 0xFFFFA7C7.toInt()) }
                    "pack_smile" -> { c.translate(0f, bob); c.rotate(sin(t) * 9f); blob(0f, 0f, 0.63f, tint); stroke(Ink, 0.065f); poly(floatArrayOf(-0.40f, -0.12f, -0.25f, -0.24f, -0.10f, -0.12f), false); poly(floatArrayOf(0.10f, -0.12f, 0.25f, -0.24f, 0.40f, -0.12f), false); fill(Ink); c.drawOval(RectF(-0.23f, 0.06f, 0.23f, 0.42f), paint); fill(0xFFFF93B5.toInt()); c.drawOval(RectF(-0.14f, 0.25f, 0.14f, 0.40f), paint) }
                    "pack_popcorn" -> { c.translate(0f, -abs(sin(t)) * 0.5f); c.rotate(sin(t) * 12f); repeat(5) { i -> val a = i * 2f * PI.toFloat() / 5f; blob(cos(a) * 0.30f, sin(a) * 0.30f, 0.32f, 0xFFFFD371.toInt()) }; blob(0f, 0f, 0.32f, 0xFFFFF1BA.toInt()); c.scale(0.70f, 0.70f); eyes(t, 0xFFFFFFFF.toInt(), 0f); smile(0.23f) }
                    "pack_notebook" -> { c.rotate(sin(t) * 10f); fill(base); c.drawRoundRect(RectF(-0.57f, -0.70f, 0.57f, 0.70f), 0.08f, 0.08f, paint); fill(0xFFFFFFFF.toInt()); c.drawRect(-0.44f, -0.57f, 0.43f, 0.57f, paint); stroke(0xFF77A9D1.toInt(), 0.035f); for (k in -2..2) { val y = 0.18f * k; c.drawLine(-0.33f, y, 0.32f, y, paint) }; stroke(0xFFF07391.toInt(), 0.04f); c.drawLine(-0.20f, -0.53f, -0.20f, 0.53f, paint); stroke(Ink, 0.05f); for (k in -2..2) { val y = 0.22f * k; c.drawLine(-0.66f, y, -0.46f, y, paint) } }
                    "pack_digits", "pack_abc" -> {
                        // Both kinds share this tile, and the 0.10 Ink stroke set last is what
                        // every glyph below draws with.
                        c.translate(0f, bob); c.rotate(sin(t) * 9f); fill(tint); c.drawRoundRect(RectF(-0.62f, -0.66f, 0.62f, 0.66f), 0.18f, 0.18f, paint); stroke(Ink, 0.10f)
                        if (kind == "pack_abc") {
                            // Letter shapes cycle with index % 3, so samples 0, 3 and 6 share a
                            // shape.
                            when (index % 3) { 0 -> { poly(floatArrayOf(-0.31f, 0.40f, 0f, -0.42f, 0.31f, 0.40f), false); c.drawLine(-0.20f, 0.12f, 0.20f, 0.12f, paint) }
                                1 -> { c.drawLine(-0.25f, -0.40f, -0.25f, 0.40f, paint); val b = Path(); b.moveTo(-0.25f, -0.40f); b.cubicTo(0.40f, -0.45f, 0.40f, 0.02f, -0.25f, 0f); b.cubicTo(0.40f, -0.02f, 0.40f, 0.45f, -0.25f, 0.40f); c.drawPath(b, paint) }
                                else -> c.drawArc(RectF(-0.32f, -0.42f, 0.32f, 0.42f), 45f, 270f, false, paint)
                            }
                        } else {
                            val glyph = Path()
                            // The digit follows index % 10, so the row counts 0 to 9 along the
                            // stroke and sample 12 shows 2.
                            when (index % 10) {
                                0 -> c.drawOval(RectF(-0.27f, -0.42f, 0.27f, 0.42f), paint)
                                1 -> { poly(floatArrayOf(-0.22f, -0.24f, 0.03f, -0.42f, 0.03f, 0.40f), false); c.drawLine(-0.22f, 0.40f, 0.26f, 0.40f, paint) }
                                2 -> { glyph.moveTo(-0.28f, -0.26f); glyph.cubicTo(-0.24f, -0.65f, 0.48f, -0.48f, 0.24f, -0.09f); glyph.lineTo(-0.28f, 0.40f); glyph.lineTo(0.30f, 0.40f); c.drawPath(glyph, paint) }
                                3 -> { glyph.moveTo(-0.27f, -0.36f); glyph.cubicTo(0.38f, -0.65f, 0.50f, 0.03f, 0f, 0f); glyph.cubicTo(0.53f, -0.02f, 0.37f, 0.62f, -0.28f, 0.34f); c.drawPath(glyph, paint) }
                                4 -> poly(floatArrayOf(0.17f, 0.42f, 0.17f, -0.42f, -0.30f, 0.12f, 0.34f, 0.12f), false)
                                5 -> { glyph.moveTo(0.28f, -0.40f); glyph.lineTo(-0.25f, -0.40f); glyph.lineTo(-0.27f, -0.02f); glyph.cubicTo(0.38f, -0.22f, 0.50f, 0.57f, -0.27f, 0.37f); c.drawPath(glyph, paint) }
                                6 -> { glyph.moveTo(0.20f, -0.40f); glyph.cubicTo(-0.45f, -0.42f, -0.44f, 0.51f, 0.10f, 0.40f); glyph.cubicTo(0.54f, 0.28f, 0.17f, -0.27f, -0.25f, 0.05f); c.drawPath(glyph, paint) }
                                7 -> poly(floatArrayOf(-0.30f, -0.40f, 0.30f, -0.40f, -0.12f, 0.42f), false)
                                8 -> { c.drawOval(RectF(-0.25f, -0.42f, 0.25f, 0f), paint); c.drawOval(RectF(-0.28f, 0f, 0.28f, 0.43f), paint) }
                                9 -> { glyph.moveTo(-0.20f, 0.40f); glyph.cubicTo(0.45f, 0.42f, 0.44f, -0.51f, -0.10f, -0.40f); glyph.cubicTo(-0.54f, -0.28f, -0.17f, 0.27f, 0.25f, -0.05f); c.drawPath(glyph, paint) }
                            }
                        }
                    }
                    "pack_geometry" -> { c.rotate(180f * phase / PI.toFloat() * (if (index % 2 == 0) 1 else -1)); fill(tint); when (index % 3) { 0 -> poly(floatArrayOf(0f, -0.65f, 0.62f, 0.50f, -0.62f, 0.50f)); 1 -> c.drawRoundRect(RectF(-0.52f, -0.52f, 0.52f, 0.52f), 0.06f, 0.06f, paint); else -> c.drawCircle(0f, 0f, 0.59f, paint) }; stroke(Ink, 0.06f); c.drawCircle(0f, 0f, 0.12f, paint) }
                    "pack_atom" -> { repeat(3) { i -> c.save(); c.rotate(i * 60f); stroke(base, 0.045f); c.drawOval(RectF(-0.78f, -0.30f, 0.78f, 0.30f), paint); blob(cos(t) * 0.78f, sin(t) * 0.30f, 0.10f, Palette[i]); c.restore() }; blob(0f, 0f, 0.19f, tint) }
                    "pack_math" -> { c.rotate(sin(t) * 16f); blob(0f, 0f, 0.65f, tint); stroke(Ink, 0.12f); c.drawLine(-0.32f, 0f, 0.32f, 0f, paint); when (index % 3) { 0 -> c.drawLine(0f, -0.32f, 0f, 0.32f, paint); 1 -> c.drawLine(-0.32f, 0.23f, 0.32f, 0.23f, paint) } }
                }
            } finally {
                // Undoes this sample's translate, scale and rotations. The atom branch wraps each
                // orbit in its own save and restore, so its 0°, 60° and 120° turns don't add up
                // and this restore still matches the save above.
                c.restore()
            }
        }
    }
}
