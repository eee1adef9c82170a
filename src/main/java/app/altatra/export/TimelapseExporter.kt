/*
 * Turns a page's layers and marks into a fixed-size portrait video by repainting one reused frame
 * bitmap and handing each frame to VideoEncoder. export places the page in the frame with a single
 * scale-then-translate matrix, then runs its phases in a fixed order: drawing, optional reveal,
 * hold, optional end card. Each phase starts from what the one before left on screen. In the
 * drawing phase, visible marks are committed in list order to an accumulating bitmap on a tick
 * budget, and the mark in progress is painted only onto the per-frame copy. Backgrounds, caption,
 * watermark and end card are prebuilt bitmaps composited each frame.
 */
package app.altatra.export

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import androidx.ink.strokes.Stroke
import app.altatra.doc.DocRenderer
import app.altatra.doc.Layer
import app.altatra.doc.Mark
import app.altatra.doc.prefix
import java.io.File
import java.util.Random
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.sin

/**
 * Renders the drawing as a portrait (1080×1920, 30 fps) timelapse video:
 * the sheet on a themed background, optional caption, the strokes swept
 * onto the page over the configured duration, an optional reveal, the
 * finished picture held, and an optional end card.
 */
class TimelapseExporter(private val renderer: DocRenderer) {

    /** Background styles for the export. */
    enum class Theme(val label: String, val colors: IntArray) {
        Galaxy("Galaxy", intArrayOf(0xFF1A1442.toInt(), 0xFF3B1E7A.toInt(), 0xFF7A2A8C.toInt())),
        Sunset("Sunset", intArrayOf(0xFFFF7A59.toInt(), 0xFFFF4F9A.toInt(), 0xFF7A2A8C.toInt())),
        Mint("Mint", intArrayOf(0xFF0E3B43.toInt(), 0xFF1F8A7A.toInt(), 0xFF8EE6C4.toInt())),
        Candy("Candy", intArrayOf(0xFFFFB3D9.toInt(), 0xFFC9B6FF.toInt(), 0xFF9FE8FF.toInt())),
        Mono("Mono", intArrayOf(0xFF0E0E10.toInt(), 0xFF26262C.toInt(), 0xFF3A3A44.toInt())),
    }

    /**
     * By default the watermark is on, drawing takes 10s, the hold lasts 2.5s, and there is no
     * reveal or end card.
     */
    data class Options(
        val watermark: Boolean = true,
        /** Seconds the drawing takes to appear, start to finish. */
        val drawSeconds: Float = 10f,
        /** Seconds the finished picture is held. */
        val holdSeconds: Float = 2.5f,
        val caption: String = "",
        val theme: Theme = Theme.Galaxy,
        /** After the drawing, the finished page springs onto the card. */
        val reveal: Boolean = false,
        /** After the drawing, fade to a full brand end card. */
        val endCard: Boolean = false,
    ) {
        companion object {
            const val REVEAL_SECONDS = 0.9f
            const val END_SECONDS = 1.6f

            /**
             * Options with the reveal flourish and end card, the draw phase
             * squeezed so all phases sum to [totalSeconds] (at least 3s of drawing).
             */
            fun reel(totalSeconds: Int, caption: String, theme: Theme, watermark: Boolean): Options {
                // Example: totalSeconds 15 gives 15 − 0.9 − 1.6 − 1.2 = 11.3s of drawing, so the
                // phases sum to 15. totalSeconds 5 gives 1.3, which is raised to 3, so that reel
                // runs longer than asked. Frame counts are truncated later, so the video length
                // can differ by a frame per phase.
                val draw = (totalSeconds - REVEAL_SECONDS - END_SECONDS - 1.2f).coerceAtLeast(3f)
                return Options(watermark, draw, 1.2f, caption, theme, reveal = true, endCard = true)
            }
        }
    }

    /**
     * pageW and pageH act as divisors in the fit, so they must be positive. checkActive goes to
     * the encoder, and onProgress receives frames written divided by the total frame count.
     */
    fun export(
        out: File,
        pageW: Int,
        pageH: Int,
        paper: Int,
        layers: List<Layer>,
        marks: List<Mark>,
        options: Options = Options(),
        onProgress: (Float) -> Unit = {},
        checkActive: () -> Unit = {},
    ) {
        // Only the drawing phase uses these filtered lists. The clean render for the later phases
        // is handed the unfiltered layers and marks.
        val visLayers = layers.filter { it.visible }
        val visIds = visLayers.map { it.id }.toSet()
        val visMarks = marks.filter { it.layerId in visIds }

        val w = W.toFloat()
        val h = H.toFloat()
        // Vertical room reserved above the page, which is larger when the watermark is on.
        val topCap = if (options.watermark) 170f else 70f
        val pad = 70f
        // Example: a 1000×1000 page with watermark gives min(940/1000, 1560/1000) = 0.94. That
        // makes dw = dh = 940, left = 70 and top = (1920 − 170 − 940)/2 + 40 = 445.
        val fit = minOf((w - 2 * pad) / pageW, (h - pad - topCap - 120f) / pageH)
        val dw = pageW * fit
        val dh = pageH * fit
        val left = (w - dw) / 2f
        val top = (h - topCap - dh) / 2f + 40f
        // Maps page coordinates to frame pixels: scale first, then shift to the page rect.
        val frameMatrix = Matrix().apply {
            setScale(fit, fit)
            postTranslate(left, top)
        }
        val pageRect = RectF(left, top, left + dw, top + dh)

        val background = backgroundBitmap(options, pageRect, shadow = true)

        // Draw canvas: background + a paper-filled page rect.
        val draw = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888)
        // The draw bitmap keeps every committed mark, so each mark is rendered onto it exactly
        // once.
        val dc = android.graphics.Canvas(draw).apply {
            drawBitmap(background, 0f, 0f, null)
            save(); clipRect(pageRect); drawColor(paper); restore()
        }
        // The frame is rebuilt and encoded every frame; drawing-phase overlays land here so they
        // never persist.
        val frame = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888)
        val fc = android.graphics.Canvas(frame)

        // Per-mark tick budget: one tick per stroke input for ink, a flat 30
        // for anything else; ink animates per-point.
        val costs = visMarks.map { (it as? Mark.Ink)?.stroke?.inputs?.size?.coerceAtLeast(1) ?: 30 }
        // Raised to 1 so that a page with no marks still produces valid targets. The loop then
        // draws nothing and only the empty page is shown.
        val totalTicks = costs.sum().coerceAtLeast(1)

        val fps = FPS.toFloat()
        // At least one drawing frame, so the target division below is never by zero. holdFrames
        // can truncate to 0.
        val drawFrames = (options.drawSeconds * fps).toInt().coerceAtLeast(1)
        val holdFrames = (options.holdSeconds * fps).toInt()
        // At 30 fps REVEAL_SECONDS and END_SECONDS give 27 and 48 frames.
        val revealFrames = if (options.reveal) (Options.REVEAL_SECONDS * fps).toInt() else 0   // 27
        val endFrames = if (options.endCard) (Options.END_SECONDS * fps).toInt() else 0     // 48
        val allFrames = drawFrames + revealFrames + holdFrames + endFrames
        val frames = allFrames.toFloat()

        val enc = VideoEncoder(out, W, H, FPS, checkActive = checkActive)
        try {
            var drawnTicks = 0
            var done = 0
            // Phase 1 — the drawing appearing.
            for (f in 1..drawFrames) {
                // Cumulative tick target, reaching totalTicks exactly on the last drawing frame,
                // so every mark is committed by then. Example: 100 ticks over 30 frames gives
                // ceil(3.33) = 4 on frame 1.
                val target = ceil(totalTicks * f / drawFrames.toDouble()).toInt()
                // A mark is committed only once its whole cost fits under the target. Marks are
                // taken strictly in list order.
                while (done < visMarks.size && drawnTicks + costs[done] <= target) {
                    drawnTicks += costs[done]
                    drawOnPage(dc, pageRect, frameMatrix) {
                        renderer.drawMark(it, visMarks[done], frameMatrix)
                    }
                    done++
                }
                // Resetting from the accumulated bitmap discards the previous frame's partial
                // stroke.
                fc.drawBitmap(draw, 0f, 0f, null)
                (visMarks.getOrNull(done) as? Mark.Ink)?.let { ink ->
                    val m = target - drawnTicks
                    if (m > 1) {
                        // The copy keeps the mark's layer, brush and frame; only the inputs are
                        // cut to inputs.prefix(m).
                        val partial = Mark.Ink(
                            ink.layerId, ink.brushId,
                            Stroke(ink.stroke.brush, ink.stroke.inputs.prefix(m)), ink.frame,
                        )
                        drawOnPage(fc, pageRect, frameMatrix) { renderer.drawMark(it, partial, frameMatrix) }
                    }
                }
                enc.encode(frame)
                onProgress(f / frames)
            }
            var fi = drawFrames

            // Phase 2 — the drawing leaps onto the card from wherever it was.
            // Clean page-sized render of the finished drawing.
            val cleanW = kotlin.math.max(1, pageRect.width().toInt())
            val cleanH = kotlin.math.max(1, pageRect.height().toInt())
            val clean = Bitmap.createBitmap(cleanW, cleanH, Bitmap.Config.ARGB_8888)
            android.graphics.Canvas(clean).apply {
                translate(-left, -top)
                renderer.draw(this, pageW, pageH, layers, marks, frameMatrix, paper)
            }
            // Has no page shadow, because drawArt paints its own shadow under the scaled art.
            val cardBg = backgroundBitmap(options, pageRect, shadow = false)
            val artPaint = Paint(Paint.FILTER_BITMAP_FLAG)
            // Drop shadow under the lifted art.
            val shadowPaint = Paint().apply { color = Color.BLACK; setShadowLayer(48f, 0f, 20f, 0x99000000.toInt()) }
            // Draws the clean render into a rect of the page size times scale, centred on (cx,
            // cy). The shadow round-rect goes first, then the filtered bitmap.
            fun drawArt(c: android.graphics.Canvas, scale: Float, cx: Float, cy: Float) {
                val sw = pageRect.width() * scale
                val sh = pageRect.height() * scale
                val r = RectF(cx - sw / 2, cy - sh / 2, cx + sw / 2, cy + sh / 2)
                c.drawRoundRect(r, 6f, 6f, shadowPaint)
                c.drawBitmap(clean, null, r, artPaint)
            }
            // r runs from 1/revealFrames up to 1. Sparkles start after r = 0.35, with their own t
            // rescaled from 0 to 1.
            for (k in 1..revealFrames) {
                val r = k / revealFrames.toFloat()
                fc.drawBitmap(cardBg, 0f, 0f, null)
                drawArt(fc, bounce(r), pageRect.centerX(), pageRect.centerY())
                // sparkle twinkles as the picture lands
                if (r > 0.35f) sparkles(fc, pageRect, (r - 0.35f) / 0.65f)
                enc.encode(frame)
                fi++
                onProgress(fi / frames)
            }

            // Phase 3 — hold the finished picture.
            fc.drawBitmap(cardBg, 0f, 0f, null)
            drawArt(fc, 1f, pageRect.centerX(), pageRect.centerY())
            repeat(holdFrames) {
                enc.encode(frame)
                fi++
                onProgress(fi / frames)
            }

            // Phase 4 — end card: the picture small at the top, brand + tagline
            // below, fading in over the top of the held frame.
            if (endFrames > 0) {
                // Copies the held frame, since fc overwrites frame on every end-card step.
                val snapshot = frame.copy(Bitmap.Config.ARGB_8888, false)
                val card = endCardBitmap(options, pageRect.width(), pageRect.height(), ::drawArt)
                val cardPaint = Paint()
                for (k in 1..endFrames) {
                    // Alpha climbs by 1/10.5 per frame: k = 1 gives alpha 24, and k = 11 reaches
                    // full opacity. With 48 frames, the last 38 show the card alone.
                    val a = minOf(1f, k / 10.5f)
                    fc.drawBitmap(snapshot, 0f, 0f, null)
                    cardPaint.alpha = (255 * a).toInt()
                    fc.drawBitmap(card, 0f, 0f, cardPaint)
                    enc.encode(frame)
                    fi++
                    onProgress(fi / frames)
                }
                snapshot.recycle()
                card.recycle()
            }
            clean.recycle()
            cardBg.recycle()
        } catch (e: Throwable) {
            // The encoder is released and the error rethrown; finish is reached only when every
            // phase succeeds.
            enc.release()
            throw e
        }
        enc.finish()
        draw.recycle()
        frame.recycle()
        background.recycle()
    }

    /**
     * Clips to the page rect before applying the page matrix, so block draws in page coordinates
     * and nothing spills past the paper.
     */
    private inline fun drawOnPage(
        canvas: android.graphics.Canvas, pageRect: RectF, toFrame: Matrix,
        block: (android.graphics.Canvas) -> Unit,
    ) {
        canvas.save()
        canvas.clipRect(pageRect)
        canvas.concat(toFrame)
        block(canvas)
        canvas.restore()
    }

    // ── Motion + overlays ──────────────────────────────────────────────────

    /** Scale-1 → overshoot → settle-1: a snappy pop for the reveal. */
    private fun bounce(t: Float): Float {
        // Shrinks linearly to 0.92 by t = 0.25. From there a decaying cosine starts at the same
        // 0.92, overshoots to about 1.03 near u = 0.29, and ends within 0.001 of 1.
        return if (t < 0.25f) {
            1f - t / 0.25f * 0.08f
        } else {
            val u = (t - 0.25f) / 0.75f
            1f - cos(3.4f * u * PI_F) * 0.08f * exp(u * -3.2f)
        }
    }

    /** A ring of white 4-pointed sparks fanning outward as [t] goes 0→1. */
    private fun sparkles(c: android.graphics.Canvas, page: RectF, t: Float) {
        val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            alpha = (255 * (1f - t)).toInt().coerceIn(0, 255)
        }
        // The fixed seed yields the same 18 angles, distances and sizes on every frame; only t
        // moves, shrinks and fades them.
        val rnd = Random(7)
        val baseR = max(page.width(), page.height()) / 2f
        for (i in 0 until 18) {
            val a = rnd.nextFloat() * 2f * PI_F
            // Radius runs from 0.55 to 0.9 of half the larger page side, then grows from ×0.8 to
            // ×1.3 as t goes from 0 to 1. Spark size goes from 6–16 down to 40% of that.
            val dist = baseR * (0.55f + rnd.nextFloat() * 0.35f) * (0.8f + 0.5f * t)
            val x = page.centerX() + cos(a) * dist
            val y = page.centerY() + sin(a) * dist
            val s = (6f + rnd.nextFloat() * 10f) * (1f - 0.6f * t)
            // Four quadratic curves, each with its control point at the centre, make a star whose
            // tips sit 2s out.
            val path = Path().apply {
                moveTo(x, y - 2 * s); quadTo(x, y, x + 2 * s, y)
                quadTo(x, y, x, y + 2 * s); quadTo(x, y, x - 2 * s, y)
                quadTo(x, y, x, y - 2 * s); close()
            }
            c.drawPath(path, p)
        }
    }

    private fun brandPaint(size: Float): Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = size
        typeface = Typeface.create("cursive", Typeface.BOLD_ITALIC)
        // The horizontal gradient spans 540 ± 3·size, centred on the frame's middle column where
        // the text is centred.
        shader = LinearGradient(
            540f - size * 3, 0f, 540f + size * 3, 0f,
            intArrayOf(0xFFB28BFF.toInt(), 0xFFFF6CC4.toInt(), 0xFF6CE8FF.toInt()),
            null, Shader.TileMode.CLAMP,
        )
        textAlign = Paint.Align.CENTER
        setShadowLayer(size * 0.08f, 0f, size * 0.03f, 0xAA1A1442.toInt())
    }

    /** Full-frame end card: the art tilted, optional caption, brand and tagline. */
    private fun endCardBitmap(
        options: Options,
        artW: Float,
        artH: Float,
        drawArt: (android.graphics.Canvas, Float, Float, Float) -> Unit,
    ): Bitmap {
        val bmp = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888)
        val c = android.graphics.Canvas(bmp)
        c.drawRect(
            0f, 0f, W.toFloat(), H.toFloat(),
            Paint().apply {
                shader = LinearGradient(
                    0f, H.toFloat(), W.toFloat(), 0f, options.theme.colors, null, Shader.TileMode.CLAMP,
                )
            },
        )
        // The lifted picture, small and slightly tilted.
        c.save()
        // Tilts about the art's centre. The scale fits the art inside a 620×760 box: a 940×940
        // page gives 0.66, about 612 px square.
        c.rotate(-4f, 540f, 760f)
        drawArt(c, minOf(620f / artW, 760f / artH), 540f, 760f)
        c.restore()
        var y = 1310f
        if (options.caption.isNotBlank()) {
            val cap = captionPaint(options.theme, 58f)
            // The caption is trimmed and, if needed, shortened to 960 px wide, then placed above
            // the brand line.
            c.drawText(fit(options.caption.trim(), cap, 960f), 540f, y, cap)
        }
        c.drawText("Cyrink", 540f, 1520f, brandPaint(150f))
        c.drawText(
            "draw it. replay it. share it.", 540f, 1600f,
            captionPaint(options.theme, 42f).apply {
                alpha = 200
                typeface = Typeface.DEFAULT
            },
        )
        return bmp
    }

    private fun captionPaint(theme: Theme, size: Float): Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = size
        typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        // The Candy theme gets a different text colour from all the others.
        color = if (theme == Theme.Candy) 0xFF2A2058.toInt() else 0xFFFFFFFF.toInt()
        textAlign = Paint.Align.CENTER
        setShadowLayer(12f, 0f, 4f, 0x55000000)
    }

    private fun backgroundBitmap(options: Options, pageRect: RectF, shadow: Boolean): Bitmap {
        val bmp = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888)
        val c = android.graphics.Canvas(bmp)

        // 1. Themed gradient background.
        val bg = Paint().apply {
            shader = LinearGradient(
                0f, 0f, W.toFloat(), H.toFloat(),
                options.theme.colors, null, Shader.TileMode.CLAMP,
            )
        }
        c.drawRect(0f, 0f, W.toFloat(), H.toFloat(), bg)

        // 2. Soft drop shadow under the page.
        if (shadow) {
            val sp = Paint().apply {
                color = Color.BLACK
                setShadowLayer(40f, 0f, 16f, 0x88000000.toInt())
            }
            c.drawRoundRect(pageRect, 6f, 6f, sp)
        }

        // 3. Caption in the top band.
        if (options.caption.isNotBlank()) {
            val cp = captionPaint(options.theme, 64f)
            val shown = fit(options.caption.trim(), cp, W - 120f)
            // The baseline is halfway down to the page top plus 24, but not above 90. For example,
            // top 445 gives 246.5.
            c.drawText(shown, W / 2f, max(pageRect.top / 2f + 24f, 90f), cp)
        }

        if (options.watermark) {
            c.drawText("made with Cyrink", W / 2f, H - 80f, brandPaint(64f))
        }
        return bmp
    }

    /**
     * Text that fits is returned untouched. Otherwise characters are dropped from the end until
     * text plus ellipsis fits, stopping at one character even if it still overflows.
     */
    private fun fit(text: String, p: Paint, maxWidth: Float): String {
        if (p.measureText(text) <= maxWidth) return text
        var s = text
        while (s.length > 1 && p.measureText("$s…") > maxWidth) s = s.dropLast(1)
        return "$s…"
    }

    /**
     * Frame size and rate shared by the layout, the encoder setup and every prebuilt bitmap.
     */
    companion object {
        const val W = 1080
        const val H = 1920
        const val FPS = 30
        private const val PI_F = 3.1415927f
    }
}
