/*
 * Renders a motion scene as an animated GIF, as a zip of the scene JSON plus one PNG per frame, or
 * as video with optional AAC audio. Each routine rounds the frame count up from the duration,
 * renders each frame through MotionRenderer.bitmap at its millisecond time, and recycles that
 * bitmap. checkActive runs before every frame so the caller can abort, and progress gets the
 * fraction of frames done.
 */
package app.altatra.motion

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF

import app.altatra.engine.GifWriter
import app.altatra.engine.MotionScene
import app.altatra.engine.Sound
import app.altatra.export.AudioCodec
import app.altatra.export.VideoEncoder

import java.io.BufferedOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

import kotlin.math.roundToInt

/** Streams a scene frame-by-frame into a file. */
object MotionVideo {

    fun gif(
        out: File,
        scene: MotionScene,
        checkActive: () -> Unit,
        progress: (Float) -> Unit,
    ) {
        val fps = minOf(scene.fps, 50)
        // Rounds up so a partial last frame still gets rendered: 1010 ms at 30 fps gives (30300 +
        // 999) / 1000 = 31 frames. A zero duration still yields one frame.
        val total = ((scene.durationMs * fps + 999) / 1000).toInt().coerceAtLeast(1)
        val cap = 640f
        // The longest edge is capped at 640 and small scenes are never enlarged: 1280x720 gives
        // 0.5, so the frames are 640x360.
        val scale = minOf(1f, cap / maxOf(scene.width, scene.height))
        val w = (scene.width * scale).roundToInt()
        val h = (scene.height * scale).roundToInt()
        val raw = out.outputStream()
        val writer = if (raw is BufferedOutputStream) raw else BufferedOutputStream(raw)
        writer.use { stream ->
            GifWriter(stream, w, h, 2).use { gif ->
                for (f in 0 until total) {
                    checkActive()
                    // The time is truncated to whole milliseconds, so frame 1 at 30 fps renders t
                    // = 33.
                    val t = f * 1000L / fps
                    val bmp = MotionRenderer.bitmap(scene, t, scale)
                    try {
                        val px = IntArray(w * h)
                        bmp.getPixels(px, 0, w, 0, 0, w, h)
                        // Round-relative delay so GIF timing has no cumulative drift.
                        val d = ((100f * (f + 1) / fps).roundToInt() -
                            (100f * f / fps).roundToInt()).coerceAtLeast(2)
                        // The delay is in GIF hundredths of a second. At 30 fps the frames get 3,
                        // 4, 3, … (round 3.33 = 3, round 6.67 − 3 = 4), which averages 3.33.
                        gif.addFrame(px, d)
                    } finally {
                        // Recycling sits in finally, so the native pixels are freed even when
                        // reading or adding the frame throws.
                        bmp.recycle()
                    }
                    progress((f + 1f) / total)
                }
            }
        }
    }

    fun sequence(
        out: File,
        scene: MotionScene,
        checkActive: () -> Unit,
        progress: (Float) -> Unit,
    ) {
        val total = ((scene.durationMs * scene.fps + 999) / 1000).toInt().coerceAtLeast(1)
        val scale = minOf(1f, 1080f / maxOf(scene.width, scene.height))
        val raw = out.outputStream()
        val sink = if (raw is BufferedOutputStream) raw else BufferedOutputStream(raw)
        ZipOutputStream(sink).use { zip ->
            zip.putNextEntry(ZipEntry("project.json"))
            // The scene JSON is written as the first entry, with its audio field cleared.
            zip.write(MotionStore.encode(scene.copy(audio = null)).toByteArray())
            zip.closeEntry()
            for (f in 0 until total) {
                checkActive()
                // The five-digit zero padding keeps names in frame order when sorted as text, up
                // to 99999 frames.
                zip.putNextEntry(ZipEntry("frame-${f.toString().padStart(5, '0')}.png"))
                val bmp = MotionRenderer.bitmap(scene, f * 1000L / scene.fps, scale)
                try {
                    // A failed PNG compress throws IllegalStateException, and use then closes the
                    // zip.
                    check(bmp.compress(Bitmap.CompressFormat.PNG, 100, zip))
                } finally {
                    bmp.recycle()
                }
                zip.closeEntry()
                progress((f + 1f) / total)
            }
        }
    }

    fun export(
        out: File,
        scene: MotionScene,
        pcm: ShortArray?,
        checkActive: () -> Unit,
        progress: (Float) -> Unit,
        maxEdge: Int = 1080,
    ) {
        require(maxEdge in 64..1080)
        val scale = minOf(1f, maxEdge.toFloat() / maxOf(scene.width, scene.height))
        // Both sides are rounded down to even numbers, with a minimum of 2: 1920x1079 at scale
        // 0.5625 gives 1080x606.
        val w = ((scene.width * scale).roundToInt() / 2 * 2).coerceAtLeast(2)
        val h = ((scene.height * scale).roundToInt() / 2 * 2).coerceAtLeast(2)
        val total = ((scene.durationMs * scene.fps + 999) / 1000).toInt().coerceAtLeast(1)
        val audio = pcm?.let {
            // The audio length comes from the frame count, so it matches the video: 45 frames at
            // 30 fps gives 1.5 s.
            val seconds = total.toFloat() / scene.fps
            AudioCodec.encodeAac(
                Sound.mix(seconds, emptyList(), it, scene.audio?.volume ?: 1f),
            ) {
                checkActive()
            }
        }
        // A single output bitmap is reused for every frame.
        val frame = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        try {
            val encoder = VideoEncoder(out, w, h, scene.fps, audio, checkActive)
            try {
                val c = Canvas(frame)
                for (f in 0 until total) {
                    checkActive()
                    // Saving and restoring around the scale stops it from compounding across
                    // frames.
                    val checkpoint = c.save()
                    c.scale(w.toFloat() / scene.width, h.toFloat() / scene.height)
                    val bmp = MotionRenderer.bitmap(scene, f * 1000L / scene.fps, scale)
                    try {
                        c.drawBitmap(
                            bmp, null,
                            RectF(0f, 0f, scene.width.toFloat(), scene.height.toFloat()),
                            Paint(Paint.FILTER_BITMAP_FLAG),
                        )
                    } finally {
                        bmp.recycle()
                    }
                    c.restoreToCount(checkpoint)
                    encoder.encode(frame)
                    progress((f + 1f) / total)
                }
            } catch (e: Throwable) {
                // On any failure the encoder is released rather than finished, and the error is
                // rethrown. finish runs only after every frame is encoded.
                encoder.release()
                throw e
            }
            encoder.finish()
        } finally {
            frame.recycle()
        }
    }
}
