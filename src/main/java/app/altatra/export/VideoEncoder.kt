package app.altatra.export

import android.graphics.Bitmap
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaMuxer
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer

/**
 * Encodes [width] x [height] frames at [fps] to an H.264 MP4 at [out] with MediaCodec and
 * MediaMuxer, with [audio] (already AAC) as a second track. Call [encode] for each frame, then
 * [finish]; on failure call [release] instead. [checkActive] runs on every wait, so a cancel stops
 * the encode.
 */
class VideoEncoder(
    out: File,
    private val width: Int,
    private val height: Int,
    private val fps: Int,
    private val audio: EncodedAudio? = null,
    private val checkActive: () -> Unit = {},
) {
    private val codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC)
    private val muxer: MediaMuxer
    private val info = MediaCodec.BufferInfo()
    // One pixel buffer is reused for every frame, so frames must be exactly width x height.
    private val argb = IntArray(width * height)
    private var videoTrack = -1
    private var muxing = false
    private var ended = false
    private var frames = 0L

    // If setup fails, the codec is freed before the error is rethrown.
    init {
        try {
            muxer = MediaMuxer(out.path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
            val format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height).apply {
                setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible)
                // About 0.1 bit per pixel and frame: 6.2 Mbit/s for 1080 x 1920 at 30 fps.
                setInteger(MediaFormat.KEY_BIT_RATE, (width.toLong() * height * fps / 10).toInt())
                setInteger(MediaFormat.KEY_FRAME_RATE, fps)
                // A key frame every second.
                setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1)
            }
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            codec.start()
        } catch (e: Throwable) {
            codec.release()
            throw e
        }
    }

    /** Queues one [width] x [height] frame. */
    fun encode(frame: Bitmap) {
        frame.getPixels(argb, 0, width, 0, 0, width, height)
        // Frame n is stamped n·1 000 000 / fps µs. At 30 fps, frame 3 falls at 100 000 µs.
        queue(frames++ * 1_000_000L / fps, 0)
    }

    /** Ends the stream, writes out every encoded frame and closes the file. */
    fun finish() {
        try {
            // End of stream is stamped one frame after the last one.
            queue(frames * 1_000_000L / fps, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
            drain(untilEnd = true)
            muxer.stop()
        } finally {
            release()
        }
    }

    /** Frees the codec and the muxer without finishing the file. */
    fun release() {
        runCatching { codec.stop() }
        runCatching { codec.release() }
        runCatching { muxer.release() }
    }

    /** Hands [argb] (or, with [flags] end of stream, nothing) to the codec, draining as it waits. */
    private fun queue(timeUs: Long, flags: Int) {
        val start = System.nanoTime()
        while (true) {
            checkActive()
            if (System.nanoTime() - start > 5_000_000_000L) throw IOException("Video encoder did not take a frame in time")
            // Waits at most 10 ms per try. The loop gives up after 5 s.
            val index = codec.dequeueInputBuffer(10_000)
            if (index < 0) {
                // Draining output while waiting lets the codec free input buffers.
                drain(untilEnd = false)
                continue
            }
            val end = flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0
            if (!end) fill(index)
            // YUV 4:2:0 is 1.5 bytes per pixel: 3 110 400 for 1080 x 1920. End of stream queues an
            // empty buffer.
            codec.queueInputBuffer(index, 0, if (end) 0 else width * height * 3 / 2, timeUs, flags)
            drain(untilEnd = false)
            return
        }
    }

    /** Writes the frame as YUV 4:2:0 (BT.601, limited range) into input [index]. */
    private fun fill(index: Int) {
        // The image carries each plane's row and pixel strides.
        val image = codec.getInputImage(index)
        if (image != null) {
            val planes = image.planes
            planes.forEachIndexed { p, plane -> writePlane(plane.buffer, plane.rowStride, plane.pixelStride, p) }
        } else {
            // Codecs that give no image take tightly packed planar YUV (I420).
            val buffer = codec.getInputBuffer(index)!!
            buffer.clear()
            writePlane(buffer, width, 1, 0)
            // In I420, U starts after w·h luma bytes and V a quarter further, at w·h·5/4.
            writePlane(buffer, width / 2, 1, 1, width * height)
            writePlane(buffer, width / 2, 1, 2, width * height * 5 / 4)
        }
    }

    private fun writePlane(buffer: ByteBuffer, rowStride: Int, pixelStride: Int, plane: Int, offset: Int = 0) {
        // Chroma is halved in both directions. Each sample takes the top-left pixel of its 2 x 2
        // block, with no averaging.
        val sub = if (plane == 0) 1 else 2
        for (y in 0 until height / sub) {
            for (x in 0 until width / sub) {
                val c = argb[y * sub * width + x * sub]
                val r = c shr 16 and 0xFF
                val g = c shr 8 and 0xFF
                val b = c and 0xFF
                val v = when (plane) {
                    // Luma lies in 16..235: white gives ((220·255 + 128) >> 8) + 16 = 235.
                    0 -> ((66 * r + 129 * g + 25 * b + 128) shr 8) + 16
                    1 -> ((-38 * r - 74 * g + 112 * b + 128) shr 8) + 128
                    else -> ((112 * r - 94 * g - 18 * b + 128) shr 8) + 128
                }
                buffer.put(offset + y * rowStride + x * pixelStride, v.toByte())
            }
        }
    }

    /** Moves encoded output to the muxer, starting it (with the audio track) on the first format. */
    private fun drain(untilEnd: Boolean) {
        // Only the final drain has a time limit, measured from the last output buffer.
        var lastProgress = System.nanoTime()
        while (!ended) {
            checkActive()
            if (untilEnd && System.nanoTime() - lastProgress > 5_000_000_000L) throw IOException("Video encoder did not finish in time")
            val index = codec.dequeueOutputBuffer(info, 10_000)
            when {
                index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> startMuxer()
                // With no output yet, an ordinary drain returns to queueing; the final drain keeps
                // polling.
                index < 0 -> if (untilEnd) continue else return
                else -> {
                    lastProgress = System.nanoTime()
                    val data = codec.getOutputBuffer(index)!!
                    // The codec config (SPS / PPS) travels in the track format, not as a sample.
                    if (info.size > 0 && info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0) {
                        // Starts the muxer here too, in case no format change arrived before the
                        // first sample.
                        if (!muxing) startMuxer()
                        // Limits the buffer to this sample's bytes.
                        data.position(info.offset)
                        data.limit(info.offset + info.size)
                        muxer.writeSampleData(videoTrack, data, info)
                    }
                    codec.releaseOutputBuffer(index, false)
                    // The end-of-stream buffer ends the loop for good; later drains do nothing.
                    ended = info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0
                }
            }
        }
    }

    private fun startMuxer() {
        if (muxing) return
        // Every track must be added before the muxer starts.
        videoTrack = muxer.addTrack(codec.outputFormat)
        val audioTrack = audio?.let { muxer.addTrack(it.format) }
        muxer.start()
        muxing = true
        // The whole audio track is written right after start, before any video sample.
        if (audio != null && audioTrack != null) {
            val sampleInfo = MediaCodec.BufferInfo()
            for (s in audio.samples) {
                sampleInfo.set(0, s.payload.size, s.presentationTimeUs, s.flags)
                muxer.writeSampleData(audioTrack, ByteBuffer.wrap(s.payload), sampleInfo)
            }
        }
    }
}
