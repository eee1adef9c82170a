/*
 * Draws decorative effect strokes onto an Android Canvas, picking a drawing routine from the
 * effect name in a BrushSpec. A Stroke's inputs become a Geometry, which holds a polyline Path
 * plus a lazily cached length, bounds and sampled points; these are kept per stroke in a weak,
 * size-capped cache. draw saves the canvas, using an alpha layer when the brush color is
 * translucent, dispatches on the effect string, and restores the canvas in a finally block. Most
 * effects walk the path with sample, which passes evenly spaced positions and tangent angles to a
 * block, and with point, which shifts a position sideways along the normal. One Paint and a pair
 * of scratch buffers are shared by every step, so each step sets the paint fields it relies on
 * before drawing.
 */
package app.altatra.brushes

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PathMeasure
import android.graphics.RectF
import androidx.ink.brush.Brush
import androidx.ink.strokes.Stroke
import androidx.ink.strokes.StrokeInput
import java.util.WeakHashMap
import kotlin.math.*

object EffectBrushRenderer {
    // 2π in single precision; dividing a phase by it gives a fraction of one cycle, so a phase of
    // π gives 0.5.
    private const val TWO_PI = 6.2831855f

    // Keyed weakly by Stroke, so an entry can go once its stroke is no longer referenced.
    // WeakHashMap is not thread-safe, so shape touches it only inside synchronized(geometry).
    private val geometry = WeakHashMap<Stroke, Geometry>()

    // Lookup of 0.85-saturation, full-value colors around the hue wheel. Entry i has hue
    // 360*i/1024 degrees, so entry 256 is 90°. hue() maps fractions onto this table, which saves
    // an HSV conversion for every dot.
    private val hueTable = IntArray(1024) { i ->
        val hue = 360f * i / 1024f
        Color.HSVToColor(floatArrayOf(hue, 0.85f, 1f))
    }

    // Returns false without drawing when the spec has no effect, so the caller can draw the stroke
    // some other way. Otherwise it reuses or builds the cached Geometry and takes size and color
    // from the stroke's own brush.
    fun draw(canvas: Canvas, spec: BrushSpec, stroke: Stroke, seconds: Float = 0f): Boolean {
        if (spec.effect == null) return false
        return draw(canvas, spec, shape(stroke), stroke.brush, seconds)
    }

    fun draw(
        canvas: Canvas,
        spec: BrushSpec,
        g: Geometry,
        brush: Brush,
        seconds: Float = 0f,
    ): Boolean {
        val effect = spec.effect ?: return false
        // An empty geometry reports success before any save, so no save/restore pair is left open.
        if (g.count == 0) return true

        // length() runs prepare, which also fills g.bounds. It must come before bounds are copied
        // below, or the copy could be stale.
        val length = g.length()
        val measure = PathMeasure(g.path, false)
        // The 0.2 floor keeps step sizes, widths and dot radii positive.
        val baseSize = brush.size.coerceAtLeast(0.2f)
        val argb = brush.colorIntArgb
        // Forces the drawing color opaque and applies the brush alpha once through the layer
        // instead. Overlapping dots and repeated passes therefore do not stack translucency:
        // 0x80FF0000 gives an opaque color and alpha 128.
        val color = argb or Color.BLACK
        val alpha = Color.alpha(argb)
        val bounds = RectF(g.bounds)
        // Grows the layer by five brush sizes on every side, because scattered dots, bubbles and
        // zigzags land off the path. When a layer is used, anything past this margin is clipped.
        bounds.inset(-baseSize * 5f, -baseSize * 5f)
        // saveLayer composites the whole effect at the brush alpha. Opaque brushes skip the
        // offscreen buffer, and either call pairs with the single restore in finally.
        if (alpha < 255) {
            canvas.saveLayer(bounds, Paint().apply { this.alpha = alpha })
        } else {
            canvas.save()
        }

        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.color = color
            style = Paint.Style.STROKE
            strokeWidth = baseSize
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
        }
        // Scratch output for getPosTan, shared by every point call. point copies the values into a
        // Pair, so the buffers can be overwritten on the next call.
        val pos = FloatArray(2)
        val tan = FloatArray(2)
        // Animation phase in radians, repeating every four seconds
        val phase = ((seconds % 4f + 4f) % 4f) / 4f * TWO_PI

        // The finally block balances the save or saveLayer even if a renderer throws.
        try {
            // Order matters. Names ending in "_v2" that start with "live_" or "pack_" go to their
            // own renderers first, and any other "pack_" name goes to the legacy renderer. Unknown
            // names fall through to a plain line.
            when {
                effect.startsWith("live_") && effect.endsWith("_v2") -> {
                    PremiumLiveRenderer.draw(canvas, effect, g, baseSize, color, phase)
                }

                effect.startsWith("pack_") && effect.endsWith("_v2") -> {
                    LivePackRenderer.draw(canvas, effect, g, baseSize, color, phase)
                }

                effect.startsWith("pack_") -> {
                    LegacyLivePackRenderer.draw(canvas, effect, g, baseSize, color, phase)
                }

                effect == "duotone" -> {
                    // Two copies of the path with no wobble (amplitude 0), each a quarter size to
                    // either side of the centre. The second uses the fixed table color hue(0.1f),
                    // which is table index 102.
                    val outline = wave(baseSize, length, g, measure, pos, tan, spec, 0f, baseSize, offset = -baseSize * 0.25f)
                    drawLine(baseSize, color, paint, canvas, outline, baseSize * 0.48f)
                    val offsetPath = wave(baseSize, length, g, measure, pos, tan, spec, 0f, baseSize, offset = baseSize * 0.25f)
                    drawLine(baseSize, color, paint, canvas, offsetPath, baseSize * 0.48f, hue(0.1f))
                }

                effect == "live_slither" -> {
                    // Wave of amplitude 0.65 size and wavelength 1.5 size. Passing -phase makes
                    // the wave travel as time advances, and a thin white line is drawn over it.
                    val path = wave(baseSize, length, g, measure, pos, tan, spec, baseSize * 0.65f, baseSize * 1.5f, -phase)
                    drawLine(baseSize, color, paint, canvas, path, baseSize)
                    drawLine(baseSize, color, paint, canvas, path, baseSize * 0.16f, Color.WHITE, 160)
                }

                effect == "live_flame" -> {
                    // One flame every 0.6 size. noise(index) gives each flame a stable height
                    // factor of 0.6 to 2.2 sizes, and a sine flicker scales that by 0.4 to 1.0.
                    val step = baseSize * 0.6f
                    sample(length, spec, g, step) { index, _, x, y, _ ->
                        val random = noise(index)
                        val h = (random * 1.6f + 0.6f) * baseSize * (sin(phase + index) * 0.3f + 0.7f)
                        val flame = Path().apply {
                            moveTo(x - baseSize * 0.35f, y)
                            quadTo(x - baseSize * 0.7f, y - h * 0.5f, x + sin(phase + index) * baseSize * 0.5f, y - h)
                            quadTo(x + baseSize * 0.6f, y - h * 0.35f, x + baseSize * 0.35f, y)
                            close()
                        }
                        // Sets fill, color and alpha here, because the drawDot from the previous
                        // iteration left the paint in another state. The green channel ranges from
                        // 90 to 190.
                        paint.style = Paint.Style.FILL
                        paint.color = Color.rgb(255, (random * 100).toInt() + 90, 30)
                        paint.alpha = 220
                        canvas.drawPath(flame, paint)
                        drawDot(color, paint, canvas, x, y - h * 0.2f, baseSize * 0.14f, Color.YELLOW)
                    }
                }

                effect == "live_ants" -> {
                    paint.color = color
                    paint.style = Paint.Style.STROKE
                    paint.strokeWidth = baseSize * 0.30f
                    // Dashes are one size on and 0.65 size off, a period of 1.65 size. Over four
                    // seconds the phase offset sweeps through exactly one period, so the dashes
                    // march along the path.
                    paint.pathEffect = DashPathEffect(floatArrayOf(baseSize, baseSize * 0.65f), phase / TWO_PI * baseSize * 1.65f)
                    canvas.drawPath(g.path, paint)
                    // Clears the dash so it cannot leak into later draws.
                    paint.pathEffect = null
                }

                effect == "rainbow" || effect == "live_rainbow" || effect == "gradient" ||
                    effect == "iridescent" || effect == "heat" || effect == "live_pulse" -> {
                    // The step is at least 0.12 size and at least length/850. At size 10 and
                    // length 2000 that gives max(1.2, 2.35), which is 852 steps, under the 900
                    // cap.
                    val step = max(baseSize * 0.12f, length / 850f)
                    sample(length, spec, g, step) { _, dist, x, y, angle ->
                        val progress = dist / max(length, 0.01f)
                        // gradient spans 0.40 of the hue wheel starting at 0.75. iridescent
                        // follows the tangent direction, with atan2's [-π, π] mapped to [0, 1].
                        // heat spans 0.15 from 0.02, and live_pulse scales brightness from 0.35 to
                        // 1.0 with a wave moving along the stroke. The rainbow effects repeat
                        // every max(160, 12*size) units, for example 240 at size 20, and
                        // live_rainbow shifts one full cycle every four seconds.
                        val dotColor = when (effect) {
                            "gradient" -> hue(0.75f + progress * 0.40f)
                            "iridescent" -> hue(0.5f + angle / TWO_PI)
                            "heat" -> hue(0.02f + progress * 0.15f)
                            "live_pulse" -> tint(color, 0.35f + ((sin(progress * 2 * Math.PI - phase) + 1.0) / 2.0).toFloat() * 0.65f)
                            else -> hue(dist / max(160f, 12f * baseSize) + if (effect == "live_rainbow") phase / TWO_PI else 0f)
                        }
                        // A radius of half a size makes neighbouring dots overlap into a
                        // continuous band.
                        drawDot(color, paint, canvas, x, y, baseSize * 0.50f, dotColor)
                    }
                }

                effect == "charcoal" || effect == "graphite" || effect == "chalk" ||
                    effect == "spray" || effect == "gouache" || effect == "watercolor" ||
                    effect == "mist" || effect == "bleed" || effect == "splatter" ||
                    effect == "pastel" -> {
                    // Optional translucent base passes. graphite, spray and splatter have none and
                    // consist only of the scattered dots below.
                    when (effect) {
                        "charcoal" -> drawLine(baseSize, color, paint, canvas, g.path, baseSize * 0.80f, alpha = 130)
                        "pastel" -> drawLine(baseSize, color, paint, canvas, g.path, baseSize * 0.85f, alpha = 170)
                        "mist" -> drawLine(baseSize, color, paint, canvas, g.path, baseSize * 2.0f, alpha = 14)
                        "bleed" -> {
                            drawLine(baseSize, color, paint, canvas, g.path, baseSize * 1.5f, alpha = 25)
                            drawLine(baseSize, color, paint, canvas, g.path, baseSize, alpha = 160)
                        }
                        "gouache" -> drawLine(baseSize, color, paint, canvas, g.path, baseSize, alpha = 240)
                        "watercolor" -> {
                            drawLine(baseSize, color, paint, canvas, g.path, baseSize * 1.35f, alpha = 30)
                            drawLine(baseSize, color, paint, canvas, g.path, baseSize, alpha = 45)
                            drawLine(baseSize, color, paint, canvas, g.path, baseSize * 0.72f, alpha = 35)
                        }
                    }
                    // The step is at least 0.13 size and at least length/400.
                    val step = max(baseSize * 0.13f, length / 400f)
                    sample(length, spec, g, step) { index, dist, _, _, _ ->
                        val count = when (effect) {
                            "graphite" -> 4
                            "splatter" -> 3
                            "spray" -> 7
                            else -> 5
                        }
                        // Noise seeded by sample index and dot number, so the same stroke scatters
                        // identically each frame. Alpha is 25 for watercolor and mist and 110 to
                        // 230 otherwise.
                        repeat(count) { k ->
                            val spread = when (effect) {
                                "spray" -> 1.5f
                                "splatter" -> 2.2f
                                "mist" -> 1.5f
                                else -> 0.6f
                            }
                            // noise*2-1 spans [-1, 1], so spray at size 10 lands up to 15 units
                            // either side of the path.
                            val p = point(length, g, measure, pos, tan, dist, (noise(index, k) * 2f - 1f) * baseSize * spread)
                            // Splatter drops have radius 0.04 to 0.24 size; the other effects use
                            // 0.015 to 0.075 size.
                            val size = baseSize * if (effect == "splatter") {
                                noise(k, index) * 0.2f + 0.04f
                            } else {
                                noise(k, index) * 0.06f + 0.015f
                            }
                            // The extra ±0.2 size jitter is along canvas x, not along the stroke
                            // normal.
                            drawDot(
                                color, paint, canvas,
                                p.first + (noise(index + 7, k) - 0.5f) * baseSize * 0.4f,
                                p.second, size, color,
                                if (effect == "watercolor" || effect == "mist") 25 else 110 + (noise(index, k) * 120).toInt(),
                            )
                        }
                    }
                }

                effect == "stipple" -> {
                    // Four specks per sample, spread across ±0.5 size.
                    val step = max(baseSize * 0.2f, length / 400f)
                    sample(length, spec, g, step) { index, dist, _, _, _ ->
                        repeat(4) { k ->
                            val p = point(length, g, measure, pos, tan, dist, (noise(index, k) - 0.5f) * baseSize)
                            drawDot(color, paint, canvas, p.first, p.second, baseSize * 0.05f, color, 200)
                        }
                    }
                }

                effect == "washi" -> {
                    // A translucent band with small white stars every 0.7 size, each rotated to
                    // the tangent.
                    drawLine(baseSize, color, paint, canvas, g.path, baseSize, alpha = 90)
                    sample(length, spec, g, baseSize * 0.7f) { _, _, x, y, angle ->
                        paint.color = Color.WHITE
                        paint.alpha = 170
                        drawStar(paint, canvas, x, y, baseSize * 0.18f, angle)
                    }
                }

                effect == "beads" -> {
                    // A thin cord at 60% brightness. Beads of diameter one size sit 1.15 size
                    // apart, leaving a 0.15 size gap, and each gets a white highlight up and to
                    // the left.
                    drawLine(baseSize, color, paint, canvas, g.path, baseSize * 0.12f, tint(color, 0.6f), 255)
                    sample(length, spec, g, baseSize * 1.15f) { _, _, x, y, _ ->
                        drawDot(color, paint, canvas, x, y, baseSize * 0.5f, color)
                        drawDot(color, paint, canvas, x - baseSize * 0.13f, y - baseSize * 0.13f, baseSize * 0.12f, Color.WHITE, 180)
                    }
                }

                effect == "bristles" -> {
                    // Eleven hairs offset -5 to 5 times 0.085 size, covering ±0.425 size. Each has
                    // a tiny wobble with its own phase b-5 and an alpha of 110 to 210.
                    repeat(11) { b ->
                        val offset = (b - 5f) * baseSize * 0.085f
                        val p = wave(baseSize, length, g, measure, pos, tan, spec, baseSize * 0.025f, baseSize * 0.7f, b - 5f, offset)
                        drawLine(baseSize, color, paint, canvas, p, baseSize * 0.055f, alpha = 110 + b * 10)
                    }
                }

                effect == "live_snake" -> {
                    drawLine(baseSize, color, paint, canvas, g.path, baseSize * 0.13f, alpha = 60)
                    // The head travels the whole stroke once every four seconds. trail is the
                    // distance behind the head, wrapping around. For length 100, head 10 and dist
                    // 90, trail is 20 and age 0.2, so a dot of radius about 0.31 size is drawn; at
                    // dist 20, age is 0.9 and nothing is drawn.
                    val head = (phase / TWO_PI) * length
                    val step = max(baseSize * 0.15f, length / 500f)
                    sample(length, spec, g, step) { _, dist, x, y, _ ->
                        val trail = ((head - dist) + length) % max(length, 0.001f)
                        val age = trail / max(length, 0.001f)
                        if (age < 0.35f) {
                            val r = baseSize * ((1f - age / 0.35f) * 0.50f + 0.10f)
                            drawDot(color, paint, canvas, x, y, r, alpha = 255)
                        }
                    }
                    val headPoint = point(length, g, measure, pos, tan, head, 0f)
                    drawDot(color, paint, canvas, headPoint.first, headPoint.second, baseSize * 0.65f)
                    // This marker sits 0.24 size sideways from the head along the normal, drawn
                    // white with a black centre.
                    val tongue = point(length, g, measure, pos, tan, head, baseSize * 0.24f)
                    drawDot(color, paint, canvas, tongue.first, tongue.second, baseSize * 0.14f, Color.WHITE)
                    drawDot(color, paint, canvas, tongue.first, tongue.second, baseSize * 0.07f, Color.BLACK)
                }

                effect == "stitches" -> {
                    // Diagonals every 0.65 size run from 0.5 size on one side to 0.5 size on the
                    // other, 0.3 size further along. rope and hatching reuse this geometry.
                    drawLine(baseSize, color, paint, canvas, g.path, baseSize * 0.15f, alpha = 255)
                    sample(length, spec, g, baseSize * 0.65f) { _, dist, _, _, _ ->
                        val a = point(length, g, measure, pos, tan, dist, -baseSize * 0.5f)
                        val b = point(length, g, measure, pos, tan, dist + baseSize * 0.30f, baseSize * 0.5f)
                        paint.color = color
                        paint.alpha = 220
                        paint.style = Paint.Style.STROKE
                        paint.strokeWidth = baseSize * 0.12f
                        canvas.drawLine(a.first, a.second, b.first, b.second, paint)
                    }
                }

                effect == "rope" -> {
                    // rope first draws a dark band and then a brighter, narrower band over it.
                    // tint clamps the 1.25 factor at 255 per channel.
                    drawLine(baseSize, color, paint, canvas, g.path, baseSize, tint(color, 0.55f))
                    drawLine(baseSize, color, paint, canvas, g.path, baseSize * 0.75f, tint(color, 1.25f))
                    sample(length, spec, g, baseSize * 0.65f) { _, dist, _, _, _ ->
                        val a = point(length, g, measure, pos, tan, dist, -baseSize * 0.5f)
                        val b = point(length, g, measure, pos, tan, dist + baseSize * 0.30f, baseSize * 0.5f)
                        paint.color = tint(color, 0.6f)
                        paint.alpha = 220
                        paint.style = Paint.Style.STROKE
                        paint.strokeWidth = baseSize * 0.12f
                        canvas.drawLine(a.first, a.second, b.first, b.second, paint)
                    }
                }

                effect == "hatching" -> {
                    // hatching has no base line and packs its diagonals closer, every 0.40 size.
                    sample(length, spec, g, baseSize * 0.40f) { _, dist, _, _, _ ->
                        val a = point(length, g, measure, pos, tan, dist, -baseSize * 0.5f)
                        val b = point(length, g, measure, pos, tan, dist + baseSize * 0.30f, baseSize * 0.5f)
                        paint.color = color
                        paint.alpha = 220
                        paint.style = Paint.Style.STROKE
                        paint.strokeWidth = baseSize * 0.12f
                        canvas.drawLine(a.first, a.second, b.first, b.second, paint)
                    }
                }

                effect == "vine" -> {
                    drawLine(baseSize, color, paint, canvas, g.path, baseSize * 0.12f, tint(color, 0.65f))
                    // Leaves every 1.7 size, alternating sides by index parity. The save/restore
                    // keeps each leaf's translate and rotate local, and the rotation converts
                    // radians to degrees.
                    sample(length, spec, g, baseSize * 1.7f) { index, _, x, y, angle ->
                        val side = if (index % 2 == 0) 1f else -1f
                        canvas.save()
                        canvas.translate(x, y)
                        canvas.rotate(angle * 180f / Math.PI.toFloat())
                        val leaf = Path().apply {
                            moveTo(0f, 0f)
                            quadTo(baseSize * 0.10f, side * baseSize, baseSize, side * baseSize)
                            quadTo(baseSize, 0f, 0f, 0f)
                        }
                        paint.color = color
                        paint.alpha = 230
                        paint.style = Paint.Style.FILL
                        canvas.drawPath(leaf, paint)
                        canvas.restore()
                    }
                }

                effect == "stars" || effect == "live_twinkle" -> {
                    // Every third star takes hue(index*0.19). live_twinkle sizes oscillate between
                    // 0.18 and 0.56 size; static stars use 0.45.
                    sample(length, spec, g, baseSize * 1.7f) { index, _, x, y, angle ->
                        val twinkle = if (effect == "live_twinkle") (sin(phase + index) + 1) / 2 * 0.38f + 0.18f else 0.45f
                        paint.color = if (index % 3 == 0) hue(index * 0.19f) else color
                        paint.alpha = 255
                        drawStar(paint, canvas, x, y, baseSize * twinkle, angle)
                    }
                }

                effect == "live_bubbles" -> {
                    val spacing = baseSize * 1.4f
                    sample(length, spec, g, spacing) { index, _, x, y, _ ->
                        val rise = (phase / TWO_PI + noise(index, 0)) % 1f
                        paint.color = hue(noise(index, 0))
                        paint.alpha = ((1f - rise) * 220).toInt()
                        paint.style = Paint.Style.STROKE
                        paint.strokeWidth = baseSize * 0.07f
                        canvas.drawCircle(x + sin(phase + index).toFloat() * baseSize * 0.2f, y - rise * baseSize * 2.5f, baseSize * (0.15f + 0.4f * rise), paint)
                    }
                }

                effect == "twist" -> {
                    val step = max(baseSize * 0.12f, length / 800f)
                    sample(length, spec, g, step) { _, dist, x, y, _ ->
                        val value = sin(dist / baseSize * 1.8f)
                        val radius = baseSize * (0.12f + 0.38f * abs(value))
                        drawDot(color, paint, canvas, x, y, radius, tint(color, 0.55f + (value + 1f) * 0.65f / 2f))
                    }
                }

                effect == "lightning" -> {
                    // A faint wide glow comes first; then a zigzag is built with vertices every
                    // max(0.8 size, length/100) and sideways jitter of ±1 size.
                    drawLine(baseSize, color, paint, canvas, g.path, baseSize * 1.8f, alpha = 25)
                    val zigzag = Path()
                    val step = max(baseSize * 0.8f, length / 100f)
                    sample(length, spec, g, step) { index, dist, _, _, _ ->
                        val p = point(length, g, measure, pos, tan, dist, (noise(index, 0) - 0.5f) * baseSize * 2f)
                        // Index 0 must use moveTo, otherwise the path would start from the origin.
                        if (index == 0) zigzag.moveTo(p.first, p.second) else zigzag.lineTo(p.first, p.second)
                    }
                    // A colored core is drawn, then a thinner white centre over it.
                    drawLine(baseSize, color, paint, canvas, zigzag, baseSize * 0.30f)
                    drawLine(baseSize, color, paint, canvas, zigzag, baseSize * 0.09f, Color.WHITE)
                }

                else -> drawLine(baseSize, color, paint, canvas, g.path, baseSize, alpha = 255)
            }

            // A stroke without length still shows a single dot
            if (
                length < 0.001f &&
                !effect.startsWith("pack_") &&
                !effect.endsWith("_v2")
            ) {
                // With zero length, point returns the first input point. The dot radius is at
                // least 0.6, and the dot is skipped for delegated pack_ and _v2 effects.
                val p = point(length, g, measure, pos, tan, 0f, 0f)
                drawDot(
                    color, paint, canvas, p.first, p.second,
                    max(0.6f, baseSize * 0.35f), color,
                    if (effect == "watercolor" || effect == "mist") 110 else 255,
                )
            }
        } finally {
            canvas.restore()
        }
        return true
    }

    // Builds the whole polyline while holding the lock, so concurrent draws of one stroke share a
    // single Geometry. Once more than 128 entries exist, the cache is emptied before the new one
    // is stored.
    private fun shape(stroke: Stroke): Geometry {
        synchronized(geometry) {
            geometry[stroke]?.let { return it }
            val created = Geometry()
            val input = StrokeInput()
            for (index in 0 until stroke.inputs.size) {
                // populate fills one reused StrokeInput instead of allocating one per input.
                stroke.inputs.populate(index, input)
                created.append(input.x, input.y)
            }
            if (geometry.size > 128) geometry.clear()
            geometry[stroke] = created
            return created
        }
    }

    // Clamps dist to [0, length]. getPosTan yields a unit tangent, so (-tan.y, tan.x) is its
    // normal: with tangent (1,0) and offset 5, the point moves to (x, y+5). A zero-length stroke
    // returns the first point and ignores the offset.
    private fun point(
        length: Float,
        stroke: Geometry,
        measure: PathMeasure,
        pos: FloatArray,
        tan: FloatArray,
        dist: Float,
        offset: Float = 0f,
    ): Pair<Float, Float> {
        if (length < 0.001f) return Pair(stroke.firstX, stroke.firstY)
        measure.getPosTan(dist.coerceIn(0f, length), pos, tan)
        return Pair(pos[0] - tan[1] * offset, pos[1] + tan[0] * offset)
    }

    // Deterministic hash noise in [0, 1]
    private fun noise(i: Int, j: Int = 0): Float {
        // Int multiplication wraps on overflow, which mixes i and j. Because j defaults to 0,
        // noise(i) equals noise(i, 0).
        val n = i * 374761393 + j * 668265263 + 73
        val v = ((n xor (n ushr 13)) * 1274126177)
        // Masking the sign bit keeps the value non-negative before it is divided by Int.MAX_VALUE.
        return (((v xor (v ushr 16)) and 0x7fffffff).toFloat() / Int.MAX_VALUE)
    }

    private fun hue(h: Float): Int {
        // The double modulo wraps any real number into [0, 1): -0.25 becomes 0.75 and 1.3 becomes
        // 0.3. The coerce guards float rounding at the top index.
        val normalized = ((h % 1f) + 1f) % 1f
        return hueTable[(normalized * 1024).toInt().coerceIn(0, 1023)]
    }

    // Scales each RGB channel by f, clamped to 0..255, and returns an opaque color. A channel of
    // 200 at f 1.25 becomes 250.
    private fun tint(c: Int, f: Float): Int = Color.rgb(
        (Color.red(c) * f).toInt().coerceIn(0, 255),
        (Color.green(c) * f).toInt().coerceIn(0, 255),
        (Color.blue(c) * f).toInt().coerceIn(0, 255),
    )

    private fun drawDot(
        color: Int,
        paint: Paint,
        canvas: Canvas,
        x: Float,
        y: Float,
        r: Float,
        dotColor: Int = color,
        alpha: Int = 255,
    ) {
        // Alpha is set after color because setting the color also replaces the paint's alpha. The
        // radius is floored at 0.1.
        paint.style = Paint.Style.FILL
        paint.color = dotColor
        paint.alpha = alpha
        canvas.drawCircle(x, y, r.coerceAtLeast(0.1f), paint)
    }

    private fun drawLine(
        size: Float,
        color: Int,
        paint: Paint,
        canvas: Canvas,
        path: Path,
        width: Float = size,
        lineColor: Int = color,
        alpha: Int = 255,
    ) {
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = width.coerceAtLeast(0.1f)
        paint.color = lineColor
        paint.alpha = alpha
        // Clears any dash left by live_ants.
        paint.pathEffect = null
        canvas.drawPath(path, paint)
    }

    private fun drawStar(
        paint: Paint,
        canvas: Canvas,
        cx: Float,
        cy: Float,
        r: Float,
        rot: Float,
    ) {
        // Ten vertices 36° apart alternate between r and 0.42 r. The first points up (-π/2) and
        // everything is rotated by rot radians. Color and alpha come from the caller's paint.
        val path = Path()
        repeat(10) { index ->
            val a = rot + index * Math.PI / 5 - Math.PI / 2
            val radius = if (index % 2 == 0) r else r * 0.42f
            val x = cx + cos(a).toFloat() * radius
            val y = cy + sin(a).toFloat() * radius
            if (index == 0) path.moveTo(x, y) else path.lineTo(x, y)
        }
        path.close()
        paint.style = Paint.Style.FILL
        canvas.drawPath(path, paint)
    }

    // Path along the stroke, displaced sideways by a sine wave that tapers off at both ends
    private fun wave(
        size: Float,
        length: Float,
        stroke: Geometry,
        measure: PathMeasure,
        pos: FloatArray,
        tan: FloatArray,
        spec: BrushSpec,
        amplitude: Float,
        wavelength: Float,
        phase: Float = 0f,
        offset: Float = 0f,
    ): Path {
        val result = Path()
        val step = max(size * 0.18f, length / 700f)
        sample(length, spec, stroke, step) { index, dist, _, _, _ ->
            val taper = sin((dist / length.coerceAtLeast(0.01f)) * PI).toFloat()
            // Because of dist/wavelength, one wobble cycle spans 2π·wavelength units of length.
            val wobble = amplitude * sin(dist / wavelength + phase).toFloat() * taper
            val p = point(length, stroke, measure, pos, tan, dist, offset + wobble)
            if (index == 0) result.moveTo(p.first, p.second) else result.lineTo(p.first, p.second)
        }
        return result
    }

    // Calls block for evenly spaced points along the stroke, capping the point count
    private fun sample(
        length: Float,
        spec: BrushSpec,
        stroke: Geometry,
        requestedStep: Float,
        block: (Int, Float, Float, Float, Float) -> Unit,
    ) {
        // The step is floored at 0.2 and there is always at least one step. Zero length gives
        // count 1 and two calls at dist 0.
        val desired = ceil(length / requestedStep.coerceAtLeast(0.2f)).toInt().coerceAtLeast(1)
        // Live effects are capped at 360 steps and others at 900.
        val count = desired.coerceAtMost(if (spec.live) 360 else 900)
        // When the cap applies, the step is stretched to length/count so the samples still reach
        // the end. For a live effect with length 5000 and step 1, count is 360 and step about
        // 13.9.
        val step = if (desired > count) length / count else requestedStep.coerceAtLeast(0.2f)
        val pre = stroke.samplePoints(count, step)
        // There are count + 1 calls, endpoints included. Length 100 with step 3 gives 35 calls at
        // 0, 3, …, 99 and a final one clamped to 100. The block receives index, distance, x, y and
        // tangent angle in radians.
        repeat(count + 1) { index ->
            val dist = min(length, index * step)
            block(index, dist, pre[index * 3], pre[index * 3 + 1], pre[index * 3 + 2])
        }
    }

    // A polyline built by append. Length, bounds and sample arrays are computed lazily on the
    // first query after a change, and the dirty flag marks when that is needed. bounds is
    // refreshed only inside prepare.
    class Geometry(val path: Path = Path()) {
        /**
         * Sample arrays keyed by packed count and step, dropped whenever the path changes.
         */
        private val samples = HashMap<Long, FloatArray>()
        var count: Int = 0
            private set
        var firstX: Float = 0f
            private set
        var firstY: Float = 0f
            private set
        val bounds = RectF()
        private var cachedLength = 0f
        private var dirty = true

        fun append(x: Float, y: Float) {
            // The first point records firstX and firstY and starts the path with moveTo; later
            // points extend it with lineTo.
            if (count == 0) {
                firstX = x
                firstY = y
                path.moveTo(x, y)
            } else {
                path.lineTo(x, y)
            }
            count++
            dirty = true
        }

        @Synchronized
        private fun prepare() {
            if (!dirty) return
            cachedLength = PathMeasure(path, false).length
            // Passing true asks for exact bounds of the path.
            path.computeBounds(bounds, true)
            samples.clear()
            dirty = false
        }

        @Synchronized
        fun length(): Float {
            prepare()
            return cachedLength
        }

        // Returns x, y and tangent angle for each of count + 1 points, cached per count and step
        @Synchronized
        fun samplePoints(count: Int, step: Float): FloatArray {
            prepare()
            // count goes in the high 32 bits and the raw bits of step in the low 32. The mask
            // stops sign extension from overwriting count.
            val key = (count.toLong() shl 32) or (step.toBits().toLong() and 0xffffffffL)
            samples[key]?.let { return it }
            val out = FloatArray((count + 1) * 3)
            val posBuffer = FloatArray(2)
            val tanBuffer = FloatArray(2)
            val measure = PathMeasure(path, false)
            for (index in 0..count) {
                // On a zero-length path, every sample is the first point with tangent (1,0), which
                // is angle 0.
                if (cachedLength < 0.001f) {
                    posBuffer[0] = firstX
                    posBuffer[1] = firstY
                    tanBuffer[0] = 1f
                    tanBuffer[1] = 0f
                } else {
                    measure.getPosTan(min(cachedLength, index * step), posBuffer, tanBuffer)
                }
                val base = index * 3
                out[base] = posBuffer[0]
                out[base + 1] = posBuffer[1]
                // atan2 gives an angle in (-π, π]; a tangent of (0,1) gives π/2.
                out[base + 2] = atan2(tanBuffer[1].toDouble(), tanBuffer[0].toDouble()).toFloat()
            }
            samples[key] = out
            return out
        }
    }
}
