/*
 * Draws animated sticker figures along a stroke. draw picks evenly spaced sample positions from
 * the geometry, then moves and scales the canvas so that each figure is drawn in unit coordinates
 * multiplied by size. Each figure is painted in three passes keyed by the pack name with any _v2
 * suffix removed: a back layer, the figure body and a detail layer. Rotations, translations and
 * scales made in the body pass still apply to the details, because all passes share one
 * save/restore scope. One Paint per call goes through every private helper, and fill and line
 * reset it before each shape, so a shader must be assigned after those calls. Pack names that
 * match no branch draw nothing.
 */
package app.altatra.brushes

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import androidx.core.graphics.withScale
import androidx.core.graphics.withTranslation
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.sin

/** Draws the animated sticker packs along a live stroke, one figure per sample point. */
object LivePackRenderer {
    /**
     * Runs once for each index from 0 to count inclusive, so it can draw up to count + 1 figures.
     * Each figure reads x, y and an angle in radians from the triple samples[i * 3], [i * 3 + 1],
     * [i * 3 + 2]. phase is used as radians: each figure adds 1.13 to it, and the geometry pack
     * converts it straight to degrees.
     */
    fun draw(
        canvas: Canvas,
        effect: String,
        geo: EffectBrushRenderer.Geometry,
        size: Float,
        color: Int,
        phase: Float,
    ) {
        // The same drawing serves names with and without the suffix, e.g. pack_ghost_v2 draws as
        // pack_ghost.
        val kind = effect.removeSuffix("_v2")
        val length = geo.length()
        // Figures sit about 2.8 sizes apart; the floor of 1 keeps a zero or tiny size from
        // becoming a zero divisor below.
        val spacing = (size * 2.8f).coerceAtLeast(1f)
        // Example: size 10 gives spacing 28, and a stroke 100 long gives ceil(3.57) = 4. The cap
        // bounds the figure count at 140, and the floor keeps at least one.
        val count = ceil(length / spacing).toInt().coerceIn(1, 140)
        // Once the cap applies, the step stretches so the capped figures still cover the whole
        // stroke. Example: size 5 and length 2000 give spacing 14, count min(143, 140) = 140 and
        // step 2000 / 140 ≈ 14.29 instead of 14.
        val step = if (length > spacing * 140f) length / 140f else spacing
        // The array is read in triples up to index count, so it must hold count + 1 entries of x,
        // y and angle.
        val samples = geo.samplePoints(count, step)
        // Shared by every shape of every figure in this call; each helper resets it first. The
        // round cap and join give rounded ends to all stroked lines and glyphs.
        val halo =
            Paint(Paint.ANTI_ALIAS_FLAG).apply {
                strokeCap = Paint.Cap.ROUND
                strokeJoin = Paint.Join.ROUND
                typeface = Typeface.create("sans-serif", Typeface.BOLD)
                textAlign = Paint.Align.CENTER
            }
        // The same RGB value that circle uses for its automatic outline.
        val outline = Color.rgb(28, 30, 55)
        // Five ARGB colours, cycled by figure index as ink and picked at offsets for small
        // accents.
        val palette = intArrayOf(-39542, -14502, -11085637, -9589761, -5076225)
        for (i in 0..count) {
            // A near-zero length still yields count 1, so without this break two figures would
            // stack on the same spot; only the first is drawn.
            if (i > 0 && length < 0.001f) break
            // Stops once a position would lie more than 0.9 of a step past the stroke end, and
            // always keeps the first two figures. Example: length 57 and step 28 give count 3, and
            // i = 3 overshoots by 84 − 57 = 27 > 25.2, so three figures are drawn. With length 60
            // the overshoot is 24, so a fourth figure is kept.
            if (i > 1 && i * step - length > step * 0.9f) break
            // Each figure runs 1.13 radians ahead of the one before, so neighbours animate out of
            // step.
            val progress = phase + i * 1.13f
            // A vertical bounce of up to ±0.22 figure units, used by the packs that translate by
            // it.
            val bob = sin(progress) * 0.22f
            // Ink repeats every five figures; e.g. figure 7 uses palette[2].
            val ink = palette[i % palette.size]
            // withTranslation and withScale each save and restore the canvas, so every rotate,
            // translate and scale below is undone before the next figure. Inside, one unit equals
            // size pixels, and that includes stroke widths.
            canvas.withTranslation(samples[i * 3], samples[i * 3 + 1]) {
                withScale(size, size) {
                    // Layer behind the figure: shadows, glow and trails.
                    when (kind) {
                        "pack_popcorn", "pack_jelly" -> {
                            // A ground shadow drawn before the hop and squash transforms, so it
                            // stays in place while the figure moves.
                            fill(halo, 606675545)
                            drawOval(RectF(-0.57f, 0.7f, 0.57f, 0.83f), halo)
                        }
                        "pack_ghost" -> {
                            // fill here only makes the paint fully opaque; once the shader is set,
                            // the radial gradient supplies the glow's colours.
                            fill(halo, Color.WHITE)
                            halo.shader = RadialGradient(0f, -0.1f, 0.83f, 679242715, 8154075, Shader.TileMode.CLAMP)
                            drawOval(RectF(-0.82f, -0.93f, 0.82f, 0.73f), halo)
                        }
                        "pack_plane" -> {
                            // The trails are drawn before the plane's tangent rotation, so they
                            // always point left in the unrotated frame.
                            trail(color, canvas, halo, -0.44f, 0.40f, sin(progress) * 0.10f)
                            trail(color, canvas, halo, -0.60f, 0.14f, cos(progress) * 0.09f)
                        }
                    }
                    // The figure itself; transforms applied here also hold for the details below.
                    when (kind) {
                        "pack_balloon" -> {
                            // Balloon and string pivot together, up to ±12 degrees, about the
                            // origin where the string begins.
                            rotate(sin(progress) * 12f)
                            // The string is stroked first, so the body drawn next covers its top
                            // end.
                            line(halo, color, 0.05f)
                            drawPath(Path().apply {
                                moveTo(0f, 0f)
                                cubicTo(0.32f, 0.35f, -0.30f, 0.60f, 0f, 0.95f)
                            }, halo)
                            fill(halo, ink)
                            drawOval(RectF(-0.48f, -0.90f, 0.48f, 0.10f), halo)
                            line(halo, outline, 0.045f)
                            drawOval(RectF(-0.48f, -0.90f, 0.48f, 0.10f), halo)
                            fill(halo, ink)
                            // A small closed knot triangle under the body, filled with the body's
                            // ink.
                            polyline(floatArrayOf(-0.09f, 0.08f, 0f, -0.02f, 0.09f, 0.08f), canvas, halo)
                            fill(halo, Color.WHITE)
                            drawOval(RectF(-0.28f, -0.69f, -0.16f, -0.40f), halo)
                        }
                        "pack_notebook" -> {
                            // Tilts up to ±10 degrees; the cover takes the stroke colour, and the
                            // page, rules and spiral are drawn over it.
                            rotate(sin(progress) * 10f)
                            fill(halo, color)
                            drawRoundRect(RectF(-0.57f, -0.7f, 0.57f, 0.7f), 0.08f, 0.08f, halo)
                            fill(halo, Color.WHITE)
                            drawRect(RectF(-0.44f, -0.57f, 0.43f, 0.57f), halo)
                            // Five ruled lines from y −0.36 to 0.36 in steps of 0.18.
                            line(halo, -8934959, 0.035f); for (k in -2..2) drawLine(-0.33f, k * 0.18f, 0.32f, k * 0.18f, halo)
                            line(halo, -1018991, 0.040f); drawLine(-0.2f, -0.53f, -0.2f, 0.53f, halo)
                            // Five spiral marks that cross the cover's left edge at −0.57, spaced
                            // 0.22 apart.
                            line(halo, outline, 0.050f); for (k in -2..2) drawLine(-0.66f, k * 0.22f, -0.46f, k * 0.22f, halo)
                        }
                        "pack_popcorn" -> {
                            // abs keeps the hop upward (negative y), peaking at 0.5 units twice
                            // per 2π of progress.
                            translate(0f, -abs(sin(progress)) * 0.5f)
                            rotate(sin(progress) * 12f)
                            // Five puffs 72 degrees apart on a ring of radius 0.3. At radius 0.32
                            // they pass circle's 0.28 threshold, so each gets radial shading.
                            for (k in 0 until 5) {
                                val angle = k * 2f * PI.toFloat() / 5f
                                circle(halo, canvas, cos(angle) * 0.3f, sin(angle) * 0.3f, 0.32f, -11407)
                            }
                            circle(halo, canvas, 0f, 0f, 0.32f, -3654)
                            // This 0.7 scale stays in force for the popcorn's detail pass, so the
                            // face, crease arcs and orbiting kernels are all shrunk by it.
                            scale(0.7f, 0.7f)
                            eyes(progress, outline, canvas, halo, -1, 0f)
                            smile(outline, canvas, halo, 0.23f)
                        }
                        "pack_jelly" -> {
                            translate(0f, bob)
                            // Squash trades width for height: at its peak of 0.13 the body is 1.13
                            // wide by 0.87 tall, so its area stays close to constant (0.983).
                            val squash = sin(progress) * 0.13f
                            scale(1f + squash, 1f - squash)
                            fill(halo, ink)
                            // The gradient runs vertically from ink lightened by 1.25 to ink
                            // darkened to 0.72. It must be set after fill, because fill clears the
                            // shader.
                            halo.shader =
                                LinearGradient(
                                    0f,
                                    -0.65f,
                                    0f,
                                    0.6f,
                                    intArrayOf(shade(ink, 1.25f), ink, shade(ink, 0.72f)),
                                    null,
                                    Shader.TileMode.CLAMP,
                                )
                            drawRoundRect(RectF(-0.65f, -0.65f, 0.65f, 0.6f), 0.32f, 0.32f, halo)
                            line(halo, outline, 0.045f)
                            drawRoundRect(RectF(-0.65f, -0.65f, 0.65f, 0.6f), 0.32f, 0.32f, halo)
                            fill(halo, Color.WHITE)
                            drawRoundRect(RectF(-0.47f, -0.5f, -0.15f, -0.42f), 0.04f, 0.04f, halo)
                            // sleepy lets these eyes blink shut for part of each cycle.
                            eyes(progress, outline, canvas, halo, Color.WHITE, sleepy = true)
                            smile(outline, canvas, halo)
                            // Left cheek; its right-hand partner is drawn in the detail pass.
                            circle(halo, canvas, -0.4f, 0.16f, 0.08f, -22585)
                        }
                        "pack_googly" -> {
                            translate(0f, bob)
                            // At radius 0.65 the body passes circle's threshold, so it is shaded
                            // and, for light stroke colours, outlined. The 0.28 whites sit exactly
                            // on the threshold and stay flat.
                            circle(halo, canvas, 0f, 0f, 0.65f, color)
                            circle(halo, canvas, -0.25f, -0.02f, 0.28f, -1)
                            circle(halo, canvas, 0.25f, -0.02f, 0.28f, -1)
                            // Each pupil moves on its own small ellipse. The left uses sin for x
                            // and cos for y and the right swaps them, so the two wander out of
                            // step.
                            circle(
                                halo,
                                canvas,
                                -0.25f + sin(progress) * 0.09f,
                                cos(progress) * 0.07f,
                                0.11f,
                                outline,
                            )
                            circle(
                                halo,
                                canvas,
                                0.25f + cos(progress) * 0.09f,
                                sin(progress) * 0.07f,
                                0.11f,
                                outline,
                            )
                            line(halo, outline, 0.055f)
                            // A raised brow above the left eye: a 110 degree arc starting at 200
                            // degrees.
                            drawArc(RectF(-0.30f, -0.58f, -0.03f, -0.30f), 200f, 110f, false, halo)
                        }
                        "pack_smile" -> {
                            translate(0f, bob)
                            rotate(sin(progress) * 9f)
                            circle(halo, canvas, 0f, 0f, 0.63f, ink)
                            line(halo, outline, 0.065f)
                            // Two open chevrons that peak upward form closed, smiling eyes.
                            polyline(floatArrayOf(-0.40f, -0.12f, -0.25f, -0.24f, -0.10f, -0.12f), canvas, halo, false)
                            polyline(floatArrayOf(0.10f, -0.12f, 0.25f, -0.24f, 0.40f, -0.12f), canvas, halo, false)
                            fill(halo, outline)
                            // Open mouth: a straight top edge at y 0.06 and two quadratic curves
                            // that meet at the bottom point (0, 0.43).
                            drawPath(Path().apply {
                                moveTo(-0.25f, 0.06f)
                                lineTo(0.25f, 0.06f)
                                quadTo(0.25f, 0.43f, 0f, 0.43f)
                                quadTo(-0.25f, 0.43f, -0.25f, 0.06f)
                            }, halo)
                            fill(halo, Color.WHITE)
                            drawRoundRect(RectF(-0.17f, 0.07f, 0.17f, 0.15f), 0.02f, 0.02f, halo)
                            fill(halo, -27723)
                            // Tongue oval near the bottom of the mouth; the teeth bar drawn before
                            // it sits along the top edge.
                            canvas.drawOval(RectF(-0.13f, 0.28f, 0.13f, 0.39f), halo)
                        }
                        "pack_ufo" -> {
                            translate(0f, bob)
                            fill(halo, -11085637)
                            // Only the alpha of the preceding fill colour still counts once this
                            // gradient is set. The gradient spans y 0.1 to 0.9 between its two
                            // colour values.
                            halo.shader =
                                LinearGradient(
                                    0f,
                                    0.1f,
                                    0f,
                                    0.9f,
                                    -1722361669,
                                    5691579,
                                    Shader.TileMode.CLAMP,
                                )
                            // Beam trapezoid, narrow at the saucer (±0.22) and wide at the bottom
                            // (±0.58). It is drawn first so the dome and saucer cover its top.
                            polyline(floatArrayOf(-0.22f, 0.10f, -0.58f, 0.9f, 0.58f, 0.9f, 0.22f, 0.10f), canvas, halo)
                            fill(halo, -6493190)
                            drawOval(RectF(-0.38f, -0.65f, 0.38f, 0.05f), halo)
                            fill(halo, color)
                            drawOval(RectF(-0.80f, -0.15f, 0.80f, 0.25f), halo)
                            // Five rim lights from x −0.5 to 0.5. Adding 5 keeps the index
                            // non-negative (i = 0, k = −2 gives palette[3]), and the colours shift
                            // one place per figure.
                            for (k in -2..2) circle(halo, canvas, k * 0.25f, 0.08f, 0.065f, palette[(i + k + 5) % 5])
                        }
                        "pack_ghost" -> {
                            translate(0f, bob)
                            fill(halo, -1448961)
                            drawPath(Path().apply {
                                moveTo(-0.58f, 0.55f)
                                lineTo(-0.58f, -0.10f)
                                cubicTo(-0.58f, -0.95f, 0.58f, -0.95f, 0.58f, -0.10f)
                                lineTo(0.58f, 0.55f)
                                // Wavy hem: five points from x 0.348 back to −0.58 in steps of
                                // 0.232, each bobbing ±0.13 with its own phase, progress + k.
                                // close then joins the last point to the start at (−0.58, 0.55).
                                for (k in 4 downTo 0) lineTo(-0.58f + k * 0.232f, 0.49f + sin(progress + k).toFloat() * 0.13f)
                                close()
                            }, halo)
                            line(halo, outline, 0.055f)
                            // Rebuilds the fill path point for point; the two must change together
                            // or the outline will not match the body.
                            drawPath(Path().apply {
                                moveTo(-0.58f, 0.55f)
                                lineTo(-0.58f, -0.10f)
                                cubicTo(-0.58f, -0.95f, 0.58f, -0.95f, 0.58f, -0.10f)
                                lineTo(0.58f, 0.55f)
                                for (k in 4 downTo 0) lineTo(-0.58f + k * 0.232f, 0.49f + sin(progress + k).toFloat() * 0.13f)
                                close()
                            }, halo)
                            eyes(progress, outline, canvas, halo, -1)
                            // A round mouth in the outline colour; at radius 0.10 it is drawn
                            // flat.
                            circle(halo, canvas, 0f, 0.24f, 0.10f, outline)
                        }
                        "pack_plane" -> {
                            translate(0f, bob)
                            // Points the plane along the stroke: the third sample value is
                            // converted from radians to degrees (π/2 becomes 90) and a ±12 degree
                            // sway is added.
                            rotate(samples[i * 3 + 2] * 180f / PI.toFloat() + sin(progress) * 12f)
                            fill(halo, -1444865)
                            // Dart shape with the nose at (0.85, 0), wing tips at (−0.80, ±0.55)
                            // and a notch at (−0.40, 0). It is filled first, then the same points
                            // are stroked in the stroke colour.
                            polyline(floatArrayOf(-0.80f, -0.55f, 0.85f, 0f, -0.80f, 0.55f, -0.40f, 0f), canvas, halo)
                            line(halo, color, 0.065f)
                            polyline(floatArrayOf(-0.80f, -0.55f, 0.85f, 0f, -0.80f, 0.55f, -0.40f, 0f), canvas, halo)
                            // Centre fold from the notch to the nose.
                            drawLine(-0.40f, 0f, 0.85f, 0f, halo)
                        }
                        "pack_digits", "pack_abc" -> {
                            translate(0f, bob)
                            rotate(sin(progress) * 9f)
                            fill(halo, ink)
                            // Diagonal gradient from the top left to the bottom right, from ink
                            // lightened by 1.20 to ink darkened to 0.78.
                            halo.shader =
                                LinearGradient(
                                    -0.50f,
                                    -0.60f,
                                    0.60f,
                                    0.70f,
                                    shade(ink, 1.20f),
                                    shade(ink, 0.78f),
                                    Shader.TileMode.CLAMP,
                                )
                            drawRoundRect(RectF(-0.62f, -0.66f, 0.62f, 0.66f), 0.18f, 0.18f, halo)
                            line(halo, outline, 0.045f)
                            drawRoundRect(RectF(-0.62f, -0.66f, 0.62f, 0.66f), 0.18f, 0.18f, halo)
                            // Every glyph branch below only strokes, using this 0.100 wide line
                            // paint.
                            line(halo, outline, 0.100f)
                            if (kind == "pack_abc") {
                                // Cycles three glyphs by figure index: an A from a peak and a
                                // crossbar, a B from a stem and two bumps, and a C drawn as a 270
                                // degree arc whose gap faces right.
                                when (i % 3) {
                                    0 -> {
                                        polyline(floatArrayOf(-0.31f, 0.40f, 0f, -0.42f, 0.31f, 0.40f), canvas, halo, false)
                                        drawLine(-0.20f, 0.12f, 0.20f, 0.12f, halo)
                                    }
                                    1 -> { drawLine(-0.25f, -0.40f, -0.25f, 0.40f, halo); drawPath(Path().apply { moveTo(-0.25f, -0.40f); cubicTo(0.40f, -0.45f, 0.40f, 0.02f, -0.25f, 0f); cubicTo(0.40f, -0.02f, 0.40f, 0.45f, -0.25f, 0.40f) }, halo) }
                                    else -> drawArc(RectF(-0.32f, -0.42f, 0.32f, 0.42f), 45f, 270f, false, halo)
                                }
                            } else {
                                // Cycles the digits 0 to 9 by figure index. Ovals form 0 and 8,
                                // polylines form 1, 4 and 7, and curved paths form the rest.
                                when (i % 10) {
                                    0 -> canvas.drawOval(RectF(-0.27f, -0.42f, 0.27f, 0.42f), halo)
                                    1 -> {
                                        polyline(floatArrayOf(-0.22f, -0.24f, 0.03f, -0.42f, 0.03f, 0.40f), canvas, halo, false)
                                        drawLine(-0.22f, 0.40f, 0.26f, 0.40f, halo)
                                    }
                                    2 -> drawPath(Path().apply { moveTo(-0.28f, -0.26f); cubicTo(-0.24f, -0.65f, 0.48f, -0.48f, 0.24f, -0.09f); lineTo(-0.28f, 0.40f); lineTo(0.30f, 0.40f) }, halo)
                                    3 -> drawPath(Path().apply { moveTo(-0.27f, -0.36f); cubicTo(0.38f, -0.65f, 0.50f, 0.03f, 0f, 0f); cubicTo(0.53f, -0.02f, 0.37f, 0.62f, -0.28f, 0.34f) }, halo)
                                    4 -> polyline(floatArrayOf(0.17f, 0.42f, 0.17f, -0.42f, -0.30f, 0.12f, 0.34f, 0.12f), canvas, halo, false)
                                    5 -> drawPath(Path().apply { moveTo(0.28f, -0.40f); lineTo(-0.25f, -0.40f); lineTo(-0.27f, -0.02f); cubicTo(0.38f, -0.22f, 0.50f, 0.57f, -0.27f, 0.37f) }, halo)
                                    6 -> drawPath(Path().apply { moveTo(0.20f, -0.40f); cubicTo(-0.45f, -0.42f, -0.44f, 0.51f, 0.10f, 0.40f); cubicTo(0.54f, 0.28f, 0.17f, -0.27f, -0.25f, 0.05f) }, halo)
                                    7 -> polyline(floatArrayOf(-0.30f, -0.40f, 0.30f, -0.40f, -0.12f, 0.42f), canvas, halo, false)
                                    8 -> { canvas.drawOval(RectF(-0.25f, -0.42f, 0.25f, 0f), halo); canvas.drawOval(RectF(-0.28f, 0f, 0.28f, 0.43f), halo) }
                                    else -> drawPath(Path().apply { moveTo(-0.20f, 0.40f); cubicTo(0.45f, 0.42f, 0.44f, -0.51f, -0.10f, -0.40f); cubicTo(-0.54f, -0.28f, -0.17f, 0.27f, 0.25f, -0.05f) }, halo)
                                }
                            }
                        }
                        "pack_geometry" -> {
                            // The spin uses the shared phase rather than progress, converted from
                            // radians to degrees (phase π gives 180). Even figures turn clockwise
                            // and odd ones counter-clockwise.
                            rotate(180f * phase / PI.toFloat() * if (i % 2 == 0) 1f else -1f)
                            fill(halo, ink)
                            // Picks a triangle, a rounded square or a circle by index. The outline
                            // pass below must repeat the same choice.
                            when (i % 3) {
                                0 -> polyline(floatArrayOf(0f, -0.65f, 0.62f, 0.50f, -0.62f, 0.50f), canvas, halo)
                                1 -> drawRoundRect(RectF(-0.52f, -0.52f, 0.52f, 0.52f), 0.06f, 0.06f, halo)
                                else -> drawCircle(0f, 0f, 0.59f, halo)
                            }
                            line(halo, outline, 0.045f)
                            when (i % 3) {
                                0 -> polyline(floatArrayOf(0f, -0.65f, 0.62f, 0.50f, -0.62f, 0.50f), canvas, halo)
                                1 -> drawRoundRect(RectF(-0.52f, -0.52f, 0.52f, 0.52f), 0.06f, 0.06f, halo)
                                else -> drawCircle(0f, 0f, 0.59f, halo)
                            }
                            glint(Color.WHITE, canvas, halo, -0.16f, -0.24f, 0.13f)
                        }
                        "pack_ruler" -> {
                            // Lies along the stroke tangent, plus a ±12 degree sway.
                            rotate(sin(progress) * 12f + samples[i * 3 + 2] * 180f / PI.toFloat())
                            fill(halo, ink)
                            drawRoundRect(RectF(-0.92f, -0.30f, 0.92f, 0.30f), 0.07f, 0.07f, halo)
                            line(halo, outline, 0.045f)
                            drawRoundRect(RectF(-0.92f, -0.30f, 0.92f, 0.30f), 0.07f, 0.07f, halo)
                            line(halo, outline, 0.035f)
                            // Nine ticks from x −0.80 to 0.80 hang from the top edge. Even k reach
                            // y 0.05 and odd k stop at −0.08, so long and short ticks alternate.
                            for (k in 0..8) drawLine(-0.80f + k * 0.20f, -0.28f, -0.80f + k * 0.20f, if (k % 2 == 0) 0.05f else -0.08f, halo)
                        }
                        "pack_math" -> {
                            rotate(sin(progress) * 16f)
                            circle(halo, canvas, 0f, 0f, 0.65f, ink)
                            line(halo, outline, 0.120f)
                            drawLine(-0.32f, 0f, 0.32f, 0f, halo)
                            // Index 0 adds a vertical bar to make a plus, and 1 adds a second bar
                            // below. Index 2 matches no branch and keeps the single bar.
                            when (i % 3) {
                                0 -> drawLine(0f, -0.32f, 0f, 0.32f, halo)
                                1 -> drawLine(-0.32f, 0.23f, 0.32f, 0.23f, halo)
                            }
                        }
                        "pack_atom" -> {
                            for (k in 0 until 3) {
                                // save and restore around each rotate keep the turns from adding
                                // up; without them the orbits would sit at 0, 60 and 180 degrees
                                // instead of 0, 60 and 120.
                                canvas.save(); canvas.rotate(k * 60f)
                                line(halo, color, 0.045f); drawOval(RectF(-0.78f, -0.30f, 0.78f, 0.30f), halo)
                                // Each electron uses its orbit's rotated coordinates, so all three
                                // share progress yet travel on differently tilted paths.
                                circle(halo, canvas, cos(progress) * 0.78f, sin(progress) * 0.30f, 0.10f, palette[k])
                                canvas.restore()
                            }
                            circle(halo, canvas, 0f, 0f, 0.19f, ink)
                        }
                        "pack_worm" -> {
                            rotate(samples[i * 3 + 2] * 180f / PI.toFloat())
                            // Segments run from the head end at x 0.55 (k = 6) to the tail at
                            // −0.65 (k = 0), and each is painted over the one ahead of it. Each
                            // segment's phase is 0.6 radians behind its tail-side neighbour, so
                            // the wave runs from tail to head.
                            for (k in 6 downTo 0) {
                                val dx = -0.65f + k * 0.20f
                                val dy = sin(progress - k * 0.6f) * 0.24f
                                // Colours alternate: the stroke colour on even k and ink on odd k.
                                circle(halo, canvas, dx, dy, 0.22f, if (k % 2 == 0) color else ink)
                            }
                            // Recomputes the k = 6 wave offset so the face lands on the head
                            // segment at x 0.55; it must stay in step with the formula in the
                            // loop.
                            val dy = sin(progress - 3.6f) * 0.24f
                            translate(0.55f, dy)
                            // This translate and scale carry into the detail pass, so the antennae
                            // and smile are placed relative to the head.
                            scale(0.58f, 0.58f)
                            eyes(progress, outline, canvas, halo, -1, 0f)
                        }
                    }
                    // Digits and letters share a highlight and legs, drawn after the tile and
                    // glyph in the same bobbing, rotated frame.
                    if (kind == "pack_digits" || kind == "pack_abc") {
                        fill(halo, Color.WHITE)
                        drawRoundRect(RectF(-0.45f, -0.55f, -0.22f, -0.49f), 0.025f, 0.025f, halo)
                        // With side ±1 the lift formula puts the feet two radians apart, so they
                        // step alternately. line is set at the start of each pass because the shoe
                        // fill leaves the paint in fill mode.
                        listOf(-1f, 1f).forEach { side ->
                            line(halo, outline, 0.050f)
                            val lift = sin(progress + side) * 0.08f
                            val hx = 0.32f * side
                            canvas.drawLine(0.27f * side, 0.65f, hx, lift + 0.78f, halo)
                            fill(halo, outline)
                            // Shoe oval, 0.24 wide and 0.10 tall, around the leg end and moving
                            // with it.
                            canvas.drawOval(RectF(hx - 0.12f, 0.75f + lift, hx + 0.12f, lift + 0.85f), halo)
                        }
                    }
                    // Details drawn on top of the figure.
                    when (kind) {
                        "pack_balloon" -> {
                            // Curved shine along the balloon's right side in darker ink, an arc
                            // from −50 to 60 degrees.
                            line(halo, shade(ink, 0.62f), 0.035f)
                            drawArc(RectF(-0.38f, -0.81f, 0.38f, 0.02f), -50f, 110f, false, halo)
                            for (k in 0 until 3) {
                                // Three dots circle (0, −0.35) at radius 0.75, 2.1 radians apart,
                                // each taking the palette colour one to three places after the
                                // figure's ink.
                                val a = progress + k * 2.1f
                                circle(halo, canvas, cos(a) * 0.75f, -0.35f + sin(a) * 0.75f, 0.035f, palette[(i + k + 1) % 5])
                            }
                            line(halo, outline, 0.040f)
                            // Open chevron under the knot, still in the balloon's rotated frame.
                            polyline(floatArrayOf(-0.10f, 0.17f, 0f, 0.13f, 0.10f, 0.17f), canvas, halo, false)
                        }
                        "pack_notebook" -> {
                            // Moves the corner point between y −0.29 and −0.41, so the folded
                            // corner flaps.
                            val lift = (sin(progress) + 1f) * 0.06f
                            fill(halo, -2364929)
                            polyline(floatArrayOf(0.20f, -0.57f, 0.43f, -0.57f, 0.43f, -0.29f - lift), canvas, halo)
                            line(halo, color, 0.035f)
                            // Only the two inner edges of the fold are stroked, so the path stays
                            // open.
                            polyline(floatArrayOf(0.20f, -0.57f, 0.20f, -0.31f - lift, 0.43f, -0.29f - lift), canvas, halo, false)
                            glint(Color.WHITE, canvas, halo, -0.30f, 0.35f, 0.060f)
                        }
                        "pack_popcorn" -> {
                            line(halo, -4885211, 0.045f)
                            // Crease arcs, drawn in the popcorn's 0.7-scaled frame.
                            drawArc(RectF(-0.53f, -0.23f, -0.12f, 0.14f), 140f, 140f, false, halo)
                            drawArc(RectF(0.16f, -0.41f, 0.49f, -0.10f), 210f, 130f, false, halo)
                            for (k in 0 until 3) {
                                val a = progress + k * 2.1f
                                // Three kernels orbit on an ellipse whose width pulses between
                                // 0.66 and 0.86 while its height stays at 0.70.
                                circle(halo, canvas, cos(a) * (0.76f + sin(progress) * 0.10f), sin(a) * 0.70f, 0.065f, -11407)
                            }
                        }
                        "pack_jelly" -> {
                            circle(halo, canvas, 0.40f, 0.16f, 0.08f, -22585)
                            line(halo, shade(ink, 0.58f), 0.050f)
                            // Mouth arc in darker ink. Sweeping 0 to 180 degrees covers the lower
                            // half, because y grows downward.
                            drawArc(RectF(-0.40f, 0.28f, 0.40f, 0.51f), 0f, 180f, false, halo)
                            glint(Color.WHITE, canvas, halo, 0.40f, -0.42f, 0.070f)
                        }
                        "pack_googly" -> {
                            line(halo, outline, 0.055f)
                            listOf(-1f, 1f).forEach { side ->
                                val x = side * 0.45f
                                // Antenna tips bob ±0.07, with the two sides two radians out of
                                // phase.
                                val y = -0.88f + sin(progress + side) * 0.07f
                                drawLine(0.32f * side, -0.52f, x, y, halo)
                                circle(halo, canvas, x, y, 0.090f, ink)
                            }
                            // The catch-lights sit at fixed spots on the whites and do not follow
                            // the moving pupils.
                            glint(Color.WHITE, canvas, halo, -0.31f, -0.10f, 0.045f)
                            glint(Color.WHITE, canvas, halo, 0.20f, -0.12f, 0.045f)
                            line(halo, outline, 0.060f)
                            drawArc(RectF(-0.17f, 0.22f, 0.17f, 0.42f), 0f, 180f, false, halo)
                        }
                        "pack_ghost" -> {
                            line(halo, outline, 0.065f)
                            listOf(-1f, 1f).forEach { side ->
                                drawPath(Path().apply {
                                    moveTo(0.50f * side, 0.04f)
                                    // Arms are quadratic strokes whose control points rise and
                                    // fall ±0.13, with a phase for each side.
                                    quadTo(0.94f * side, -0.15f - sin(progress + side) * 0.13f, 0.75f * side, -0.36f)
                                }, halo)
                            }
                            circle(halo, canvas, -0.39f, 0.14f, 0.065f, -19496)
                            circle(halo, canvas, 0.39f, 0.14f, 0.065f, -19496)
                        }
                        "pack_plane" -> {
                            fill(halo, -6634000)
                            // A lower wing panel from the notch toward the rear tip, filled and
                            // then split by the centre line.
                            polyline(floatArrayOf(-0.40f, 0f, 0.75f, 0f, -0.72f, 0.43f), canvas, halo)
                            line(halo, color, 0.040f)
                            drawLine(-0.40f, 0f, 0.75f, 0f, halo)
                            glint(Color.WHITE, canvas, halo, -0.34f, -0.23f, 0.055f)
                        }
                        "pack_math" -> {
                            for (k in 0 until 3) {
                                val a = progress + k * 2.09f
                                // Three dots orbit at radius 0.88, outside the 0.65 disc, 2.09
                                // radians (about a third of a turn) apart.
                                circle(halo, canvas, cos(a) * 0.88f, sin(a) * 0.88f, 0.055f, palette[(i + k + 1) % 5])
                            }
                            glint(Color.WHITE, canvas, halo, -0.28f, -0.40f, 0.080f)
                        }
                        "pack_ruler" -> {
                            // The pointer slides ±0.64 along the ruler; its tip at y 0.31 sits
                            // just below the body's 0.30 edge.
                            val at = sin(progress) * 0.64f
                            fill(halo, outline)
                            polyline(floatArrayOf(at - 0.09f, 0.47f, at, 0.31f, at + 0.09f, 0.47f), canvas, halo)
                            circle(halo, canvas, -0.78f, 0.18f, 0.035f, -1)
                            // White line just under the top edge.
                            line(halo, -1, 0.035f)
                            drawLine(-0.77f, -0.20f, 0.76f, -0.20f, halo)
                        }
                        "pack_smile" -> {
                            for (side in listOf(-1f, 1f)) {
                                // line is set again on each pass because the drop fill at the end
                                // of the previous pass leaves the paint in fill mode.
                                line(halo, outline, 0.070f)
                                // Hands swing between x 0.71 and 0.81 on each side.
                                val x = side * (sin(progress) * 0.05f + 0.76f)
                                drawLine(0.54f * side, 0.14f, x, 0.32f, halo)
                                circle(halo, canvas, x, 0.32f, 0.070f, outline)
                                fill(halo, -8728577)
                                // A small drop shape beside each eye, running from (0.45, −0.15)
                                // out to about 0.66 and back.
                                drawPath(Path().apply {
                                    moveTo(0.45f * side, -0.15f)
                                    quadTo(0.64f * side, -0.36f, 0.66f * side, -0.22f)
                                    quadTo(0.66f * side, -0.08f, 0.45f * side, -0.15f)
                                }, halo)
                            }
                            glint(Color.WHITE, canvas, halo, -0.30f, -0.39f, 0.070f)
                        }
                        "pack_ufo" -> {
                            // Head inside the dome with two dot eyes. All three radii are under
                            // 0.28, so circle draws them flat.
                            circle(halo, canvas, 0f, -0.34f, 0.20f, -9251685)
                            circle(halo, canvas, -0.065f, -0.37f, 0.040f, outline)
                            circle(halo, canvas, 0.065f, -0.37f, 0.040f, outline)
                            glint(Color.WHITE, canvas, halo, -0.23f, -0.50f, 0.08f)
                            for (k in 0 until 3) {
                                // beam runs from 0 to 1, carrying each particle from y 0.22 down
                                // to 0.77. Particles at x −0.24, 0 and 0.24 are 2.09 radians apart
                                // in phase.
                                val beam = (sin(progress + k * 2.09f) + 1f) / 2f
                                circle(halo, canvas, (k - 1) * 0.24f, 0.22f + beam * 0.55f, 0.028f, -7609899)
                            }
                            line(halo, Color.WHITE, 0.035f)
                            // White rim highlight: a 155 degree arc starting at 10 degrees.
                            drawArc(RectF(-0.63f, -0.10f, 0.63f, 0.17f), 10f, 155f, false, halo)
                        }
                        "pack_geometry" -> {
                            line(halo, shade(ink, 0.65f), 0.040f)
                            // Two opposite 50 degree arcs on a 0.77 ring, turning with the shape
                            // because the spin from the body pass still applies.
                            drawArc(RectF(-0.77f, -0.77f, 0.77f, 0.77f), 25f, 50f, false, halo)
                            drawArc(RectF(-0.77f, -0.77f, 0.77f, 0.77f), 205f, 50f, false, halo)
                        }
                        "pack_atom" -> {
                            for (k in 0 until 3) {
                                canvas.save(); canvas.rotate(k * 60f)
                                for (orbit in 1..3) {
                                    val a = progress - orbit * 0.12f
                                    // Each electron trails three dots 0.12, 0.24 and 0.36 radians
                                    // behind it, with radii 0.062, 0.049 and 0.036.
                                    circle(halo, canvas, cos(a) * 0.78f, sin(a) * 0.30f, 0.075f - orbit * 0.013f, palette[k])
                                }
                                canvas.restore()
                            }
                            // Two overlapping small circles over the nucleus.
                            circle(halo, canvas, -0.07f, -0.04f, 0.095f, -27982)
                            circle(halo, canvas, 0.07f, 0.04f, 0.080f, -9126667)
                        }
                        "pack_worm" -> {
                            line(halo, outline, 0.070f)
                            drawLine(-0.18f, -0.15f, -0.30f, -0.57f, halo)
                            drawLine(0.18f, -0.15f, 0.30f, -0.57f, halo)
                            circle(halo, canvas, -0.30f, -0.57f, 0.100f, ink)
                            circle(halo, canvas, 0.30f, -0.57f, 0.100f, ink)
                            // Drawn in the head's scaled frame, so the smile at y 0.22 sits below
                            // the eyes at y 0.
                            smile(outline, canvas, halo, 0.22f)
                        }
                    }
                }
            }
        }
    }

    /**
     * Resets every property the helpers change except stroke width, so a shader or stroke style
     * from the previous shape never carries over. Gradients must be assigned after this call.
     */
    private fun fill(paint: Paint, color: Int) {
        paint.color = color
        paint.alpha = (color ushr 24)
        paint.style = Paint.Style.FILL
        paint.pathEffect = null
        paint.shader = null
    }

    /**
     * Stroke width is in the caller's canvas units, so 0.045 becomes 0.45 pixels at size 10.
     */
    private fun line(paint: Paint, color: Int, width: Float = 0.09f) {
        fill(paint, color)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = width
    }

    /**
     * Scales each RGB channel, clamps it to 0–255 and returns an opaque colour. Example: a channel
     * of 200 becomes 250 at 1.25 and 144 at 0.72, while 220 at 1.25 clamps from 275 to 255.
     */
    private fun shade(color: Int, factor: Float): Int =
        Color.rgb(
            (Color.red(color) * factor).toInt().coerceIn(0, 255),
            (Color.green(color) * factor).toInt().coerceIn(0, 255),
            (Color.blue(color) * factor).toInt().coerceIn(0, 255),
        )

    /**
     * Circles with a radius above 0.28 get a three-stop radial shading centred up and to the left;
     * smaller circles are flat. Example: radius 0.65 at the origin centres the gradient at
     * (−0.195, −0.2275) with radius 1.0725.
     */
    private fun circle(paint: Paint, canvas: Canvas, x: Float, y: Float, radius: Float, color: Int) {
        fill(paint, color)
        if (radius > 0.28f) {
            paint.shader =
                RadialGradient(
                    x - radius * 0.30f,
                    y - radius * 0.35f,
                    radius * 1.65f,
                    intArrayOf(shade(color, 1.25f), color, shade(color, 0.68f)),
                    floatArrayOf(0f, 0.50f, 1f),
                    Shader.TileMode.CLAMP,
                )
        }
        canvas.drawCircle(x, y, radius, paint)
        // Clears the gradient so the paint leaves this helper without one.
        paint.shader = null
        // Large, light circles get the dark outline only when the channel sum exceeds 440. White
        // (765) is outlined; channels of 140 each (420) are not.
        if (radius > 0.28f && (Color.red(color) + Color.green(color) + Color.blue(color)) > 440) {
            line(paint, Color.rgb(28, 30, 55), 0.045f)
            canvas.drawCircle(x, y, radius, paint)
        }
    }

    /**
     * Takes x, y pairs and needs an even count of at least two values. It closes by default, so a
     * filled call gives a polygon; pass false for an open stroke.
     */
    private fun polyline(points: FloatArray, canvas: Canvas, paint: Paint, close: Boolean = true) {
        val path = Path().apply { moveTo(points[0], points[1]); for (k in 2 until points.size step 2) lineTo(points[k], points[k + 1]); if (close) close() }
        canvas.drawPath(path, paint)
    }

    private fun eyes(
        progress: Float,
        color: Int,
        canvas: Canvas,
        paint: Paint,
        white: Int,
        y: Float = -0.12f,
        sleepy: Boolean = false,
    ) {
        // Eyes show closed only when sleepy and cos(progress) > 0.94, i.e. within about 0.35
        // radians of each multiple of 2π, roughly 11% of each cycle.
        if (sleepy && cos(progress) > 0.94f) {
            line(paint, color, 0.070f)
            canvas.drawLine(-0.30f, y, -0.12f, y, paint)
            canvas.drawLine(0.12f, y, 0.30f, y, paint)
        } else {
            circle(paint, canvas, -0.22f, y, 0.16f, white)
            circle(paint, canvas, 0.22f, y, 0.16f, white)
            // Both pupils shift together by up to 0.045; white colours the 0.16 radius whites and
            // color the pupils.
            circle(paint, canvas, -0.22f + sin(progress) * 0.045f, y, 0.075f, color)
            circle(paint, canvas, 0.22f + sin(progress) * 0.045f, y, 0.075f, color)
        }
    }

    /**
     * A plus-shaped sparkle: two strokes, each 2r long, centred on (x, y).
     */
    private fun glint(color: Int, canvas: Canvas, paint: Paint, x: Float, y: Float, r: Float = 0.10f) {
        line(paint, color, 0.035f)
        canvas.drawLine(x - r, y, x + r, y, paint)
        canvas.drawLine(x, y - r, x, y + r, paint)
    }

    /**
     * Stroked curve from (x, y) to a point 0.48 to its left; curve bends the control point up or
     * down.
     */
    private fun trail(color: Int, canvas: Canvas, paint: Paint, x: Float, y: Float, curve: Float) {
        line(paint, color, 0.035f)
        canvas.drawPath(Path().apply { moveTo(x, y); quadTo(x - 0.22f, y + curve, x - 0.48f, y) }, paint)
    }

    /**
     * Lower half of an oval 0.46 wide and 0.32 tall whose top is 0.12 above y, so the curve's
     * lowest point is at y + 0.20.
     */
    private fun smile(color: Int, canvas: Canvas, paint: Paint, y: Float = 0.12f) {
        line(paint, color, 0.065f)
        canvas.drawArc(RectF(-0.23f, y - 0.12f, 0.23f, y + 0.20f), 0f, 180f, false, paint)
    }
}
