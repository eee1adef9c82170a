package app.altatra.export

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import app.altatra.engine.CanvasBounds
import app.altatra.engine.GifWriter
import app.altatra.engine.Sound
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import kotlin.math.ceil

/**
 * Renders the animation to a GIF or an MP4 file. [frames] maps each frame index to a
 * renderer taking a scale; [order] is the sequence of frame indices to play (an index may
 * repeat). MP4 exports are placed on a fixed 1080x1920 gradient stage, optionally carry a
 * mixed sound track and can be stamped with a watermark badge.
 */
class AnimationExporter(
    private val pageW: Int,
    private val pageH: Int,
    private val fps: Int,
    private val watermark: Boolean,
    // Fit scales the whole page inside the stage insets over a shadowed mat; Fill covers
    // the whole stage and crops, centered.
    private val framing: Framing = Framing.Fit,
    // Sound mixed into the MP4 track; GIF exports carry no audio.
    private val sound: SoundPlan? = null,
) {
    enum class Framing(val label: String) { Fit("Fit"), Fill("Fill") }

    /** Sound cues keyed by frame index, plus optional background music and its volume. */
    class SoundPlan(
        val cues: Map<Int, ShortArray>,
        val music: ShortArray?,
        val musicVolume: Float,
    )

    fun export(
        out: File,
        gif: Boolean,
        frames: List<(Float) -> Bitmap>,
        order: List<Int> = frames.indices.toList(),
        checkActive: () -> Unit = {},
        onProgress: (Float) -> Unit,
    ) {
        checkActive()
        if (gif) exportGif(out, frames, order) { checkActive(); onProgress(it) }
        else exportMp4(out, frames, order, checkActive, onProgress)
    }

    private fun exportGif(
        out: File,
        frames: List<(Float) -> Bitmap>,
        order: List<Int>,
        onProgress: (Float) -> Unit,
    ) {
        // Frames are rendered with at most GIF_MAX pixels on the longer side.
        val scale = minOf(1f, GIF_MAX / maxOf(pageW, pageH))
        val gw = (pageW * scale).toInt()
        val gh = (pageH * scale).toInt()
        BufferedOutputStream(FileOutputStream(out)).use { os ->
            GifWriter(os, gw, gh, (100 / fps).coerceAtLeast(2)).use { w ->
                val px = IntArray(gw * gh)
                // Small cache of converted pixels, since the order may repeat an index.
                val cache = LinkedHashMap<Int, IntArray>()
                for (i in order.indices) {
                    val local = order[i]
                    val full = cache.getOrPut(local) {
                        val bmp = frames[local](scale)
                        val s = if (bmp.width == gw && bmp.height == gh) bmp
                            else Bitmap.createScaledBitmap(bmp, gw, gh, true)
                        try {
                            val data = IntArray(gw * gh)
                            s.getPixels(data, 0, gw, 0, 0, gw, gh)
                            data
                        } finally {
                            // The scaled copy is freed only when it is a distinct bitmap; the
                            // source raster is always freed once its pixels are read.
                            if (s !== bmp) s.recycle()
                            bmp.recycle()
                        }
                    }
                    // Evicts in insertion order, so at most three converted frames stay in memory.
                    // An index evicted and asked for again is rendered anew.
                    while (cache.size > 3) cache.remove(cache.keys.first())
                    // Copied into a separate buffer so the cached array is never handed to the
                    // writer.
                    full.copyInto(px)
                    w.addFrame(px)
                    onProgress((i + 1f) / order.size)
                }
            }
        }
    }

    // The background is built once; per frame only the page raster and watermark are drawn.
    private fun exportMp4(
        out: File,
        frames: List<(Float) -> Bitmap>,
        order: List<Int>,
        checkActive: () -> Unit,
        onProgress: (Float) -> Unit,
    ) {
        // Fit scales into the stage insets; Fill covers the stage and crops.
        val fit =
            if (framing == Framing.Fill) maxOf(W / pageW.toFloat(), H / pageH.toFloat())
            else minOf((W - 2 * FIT_MARGIN) / pageW, (H - 2 * SAFE_TOP) / pageH)
        val dw = pageW * fit
        val dh = pageH * fit
        // The page is centered on the stage in both modes.
        val left = (W - dw) / 2f
        val top = (H - dh) / 2f
        val place = RectF(left, top, left + dw, top + dh)
        val bg = background(place)
        // Loop the order until at least MIN_SECONDS have passed, always in whole cycles.
        val wc = order.size
        // Total is a whole multiple of the order length and at least one cycle: at 12 fps with 5
        // indices, ceil(48 / 5) = 10 cycles, so 50 frames, about 4.2 s.
        val total = ceil(MIN_SECONDS * fps / wc).toInt().coerceAtLeast(1) * wc
        val worlds = LinkedHashMap<Int, Bitmap>()
        val frame = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(frame)
        val paint = Paint(Paint.FILTER_BITMAP_FLAG)
        // A cue plays when its frame index is entered: on the first frame, when the index
        // changes, or when the order starts over. Offsets are in 44.1 kHz samples.
        val sndLoop: EncodedAudio? = sound?.let { plan ->
            val subs = ArrayList<Pair<Int, ShortArray>>()
            for (s in 0 until total) {
                val id = order[s % wc]
                // The s % wc == 0 test replays a cue at each cycle start even when the last and
                // first indices match, so every loop sounds the same. A cue held over consecutive
                // entries plays once.
                val entering = s == 0 || order[(s - 1) % wc] != id || s % wc == 0
                val cue = plan.cues[id]?.takeIf { entering }
                // Sample offset of frame s: at 12 fps, frame 6 starts at 44100 * 6 / 12 = 22050.
                // The Long product keeps large frame counts from overflowing.
                if (cue != null) subs.add((Sound.RATE.toLong() * s / fps).toInt() to cue)
            }
            if (subs.isNotEmpty() || plan.music != null)
                // Encoding checks for cancellation before the video encoder starts.
                AudioCodec.encodeAac(Sound.mix(total / fps.toFloat(), subs, plan.music, plan.musicVolume)) { checkActive() }
            else null
        }
        try {
            // The encoder is created only after the audio track is encoded, so a cancel during
            // audio encoding never opens the video output.
            val enc = VideoEncoder(out, W, H, fps, sndLoop, checkActive)
            try {
                for (f in 0 until total) {
                    // Repainting the prebuilt background clears the previous frame's page and
                    // badge, which matters in Fit mode where the page leaves the stage uncovered.
                    canvas.drawBitmap(bg, 0f, 0f, null)
                    checkActive()
                    val local = order[f % wc]
                    val bmp = worlds.getOrPut(local) {
                        frames[local](CanvasBounds.videoScale(pageW, pageH, fit))
                    }
                    // Keep only the most recently added rasters.
                    while (worlds.size > 3) worlds.remove(worlds.keys.first())?.recycle()
                    canvas.drawBitmap(bmp, null, place, paint)
                    if (watermark) badge(canvas)
                    enc.encode(frame)
                    onProgress((f + 1f) / total)
                }
            } catch (e: Throwable) {
                // On any failure, including cancellation from checkActive, the encoder is released
                // rather than finished and the error is rethrown. The finally block still frees
                // every bitmap.
                enc.release()
                throw e
            }
            enc.finish()
        } finally {
            for (b in worlds.values) b.recycle()
            frame.recycle()
            bg.recycle()
        }
    }

    @Suppress("DEPRECATION")
    private fun background(place: RectF): Bitmap {
        val bmp = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        c.drawRect(0f, 0f, W.toFloat(), H.toFloat(), Paint().apply {
            shader = LinearGradient(
                0f, 0f, W.toFloat(), H.toFloat(),
                intArrayOf(0xFF1A1442.toInt(), 0xFF3B1E7A.toInt(), 0xFF7A2A8C.toInt()),
                null, Shader.TileMode.CLAMP,
            )
        })
        // In Fit mode a shadowed mat is drawn under the page.
        if (framing == Framing.Fit) c.drawRoundRect(place, 6f, 6f, Paint().apply {
            // The shadow is drawn with the mat, so the page raster drawn over it later hides the
            // mat while the shadow stays visible around it.
            setShadowLayer(40f, 0f, 16f, 0x88000000.toInt())
        })
        return bmp
    }

    // Watermark text in the lower right, over a translucent black badge.
    @Suppress("DEPRECATION")
    private fun badge(c: Canvas) {
        val t = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = 40f
            typeface = Typeface.create("cursive", Typeface.BOLD_ITALIC)
            color = Color.WHITE
        }
        val text = "Penora"
        val w = t.measureText(text)
        // The badge's right edge and vertical band are fixed stage coordinates, and its width
        // grows with the measured text plus padding.
        val bg = RectF(W - w - 84f, 1560f, 1040f, 1620f)
        c.drawRoundRect(bg, 30f, 30f, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0x66000000 })
        c.drawText(text, bg.left + 22f, bg.bottom - 17f, t)
    }

    private companion object {
        const val W = 1080
        const val H = 1920
        const val FIT_MARGIN = 40f     // horizontal inset of the page in Fit mode
        const val SAFE_TOP = 150f      // vertical inset of the page in Fit mode
        const val GIF_MAX = 540f
        const val MIN_SECONDS = 4f
    }
}
