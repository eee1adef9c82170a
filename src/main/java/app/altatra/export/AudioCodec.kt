/*
 * Converts between any decodable audio source and the app's mono 16-bit PCM at Sound.RATE, and
 * from that PCM to AAC, using the platform MediaExtractor and MediaCodec. decode pulls compressed
 * samples from the first audio track through a decoder, downmixes each output frame to mono, stops
 * at a length cap, then resamples linearly. encodeAac feeds the PCM to an AAC encoder in chunks
 * and collects the encoded frames with their timestamps and flags into EncodedAudio. Both loops
 * alternate input and output dequeues with 5 ms waits, call checkActive on every pass, fail after
 * five seconds without progress, and release their codec in finally.
 */
package app.altatra.export

import android.content.Context
import android.media.AudioFormat
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import app.altatra.engine.Sound
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CancellationException

object AudioCodec {

  /**
   * Decode any audio URI to mono 16-bit PCM at 44100Hz (the app's canonical rate), capped at
   * [maxSeconds] seconds. Resamples via linear interpolation if the source isn't already at the
   * target rate. Returns null if the file has no decodable audio track or decoding fails.
   */
  fun decode(
    context: Context,
    uri: Uri,
    maxSeconds: Int = 180,
    checkActive: () -> Unit = {},
  ): ShortArray? {
    val extractor = MediaExtractor()
    // Stays null until a decoder is created, so finally releases only what exists.
    var codec: MediaCodec? = null
    try {
      checkActive()
      extractor.setDataSource(context, uri, null)
      var trackIndex = -1
      for (i in 0 until extractor.trackCount) {
        // Tracks whose format has no MIME string are skipped; only the first audio track is used.
        val mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME) ?: continue
        if (mime.startsWith("audio/")) { trackIndex = i; break }
      }
      if (trackIndex == -1) return null
      extractor.selectTrack(trackIndex)
      val format = extractor.getTrackFormat(trackIndex)
      val mime = format.getString(MediaFormat.KEY_MIME)!!
      codec = MediaCodec.createDecoderByType(mime)
      codec.configure(format, null, null, 0)
      codec.start()

      // These come from the container and are replaced if the decoder later reports a different
      // output format.
      var sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
      var channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)

      val pcm = ByteArrayOutputStream()
      var total = 0L
      var sawInputEos = false
      var lastProgress = System.nanoTime()
      val info = MediaCodec.BufferInfo()
      while (true) {
        // Stop once maxSeconds of audio at the current source rate has been collected.
        val limit = maxSeconds * sampleRate.toLong()
        if (total >= limit) break
        checkActive()
        // This IOException, like every other non-cancellation exception in the try, is caught
        // below and turns into a null result.
        if (System.nanoTime() - lastProgress > 5_000_000_000L) throw IOException("Audio decoder timed out")
        if (!sawInputEos) {
          val inIndex = codec.dequeueInputBuffer(5_000L)
          if (inIndex >= 0) {
            val buf = codec.getInputBuffer(inIndex)!!
            val read = extractor.readSampleData(buf, 0)
            // A negative read means the container has no more samples, so an empty end-of-stream
            // buffer is queued once.
            if (read < 0) {
              codec.queueInputBuffer(inIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
              sawInputEos = true
            } else {
              codec.queueInputBuffer(inIndex, 0, read, extractor.sampleTime, 0)
              extractor.advance()
            }
            lastProgress = System.nanoTime()
          }
        }
        val outIndex = codec.dequeueOutputBuffer(info, 5_000L)
        when {
          outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
            val newFmt = codec.outputFormat
            sampleRate = newFmt.getInteger(MediaFormat.KEY_SAMPLE_RATE)
            channels = newFmt.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
            // A failed require throws IllegalArgumentException, which makes decode return null;
            // this keeps the divisor nonzero and the shorts read below 16-bit.
            require(sampleRate in 8_000..192_000)
            require(channels in 1..8)
            require(!newFmt.containsKey(MediaFormat.KEY_PCM_ENCODING) ||
              newFmt.getInteger(MediaFormat.KEY_PCM_ENCODING) == AudioFormat.ENCODING_PCM_16BIT)
            lastProgress = System.nanoTime()
          }
          outIndex >= 0 -> {
            try {
              val outBuf = codec.getOutputBuffer(outIndex)!!.order(ByteOrder.LITTLE_ENDIAN)
              outBuf.position(info.offset)
              outBuf.limit(info.offset + info.size)
              val shorts = outBuf.slice().order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
              // Only whole frames are consumed, so a trailing partial frame is dropped, and
              // reading stops mid-buffer once the cap is reached.
              while (shorts.remaining() >= channels && total < limit) {
                // Downmix to mono by averaging channels.
                var acc = 0
                for (c in 0 until channels) acc += shorts.get().toInt()
                // Integer division truncates toward zero, so stereo samples 3 and -2 give 0; the
                // sum of at most eight shorts cannot overflow an Int.
                val mono = (acc / channels).toShort()
                // Low byte first, matching the little-endian read that rebuilds the samples below.
                pcm.write(mono.toInt() and 0xFF)
                pcm.write((mono.toInt() shr 8) and 0xFF)
                total++
              }
              lastProgress = System.nanoTime()
            } finally {
              codec.releaseOutputBuffer(outIndex, false)
            }
            if ((info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) break
          }
        }
      }
      // A stream that produced no frames is treated as undecodable.
      if (total == 0L) return null

      val srcSamples = ShortArray(total.toInt())
      ByteBuffer.wrap(pcm.toByteArray()).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(srcSamples)
      checkActive()

      // Already at the target rate, the decoded array is returned without resampling.
      if (sampleRate == Sound.RATE) return srcSamples

      // Resample to the canonical rate with linear interpolation.
      val outLen = (total * Sound.RATE / sampleRate).toInt()
      val resampled = ShortArray(outLen)
      for (i in 0 until outLen) {
        val srcPos = i.toDouble() * sampleRate / Sound.RATE
        val i0 = srcPos.toInt().coerceIn(0, srcSamples.lastIndex)
        val frac = srcPos - i0
        val a = srcSamples[i0].toDouble()
        // At the last source sample the neighbour clamps to itself, so the tail repeats rather
        // than reading past the end.
        val b = srcSamples[(i0 + 1).coerceAtMost(srcSamples.lastIndex)].toDouble()
        // The blend lies between two shorts, so it fits, and toInt truncates toward zero.
        resampled[i] = (a * (1 - frac) + b * frac).toInt().toShort()
      }
      return resampled
    } catch (e: CancellationException) {
      throw e
    } catch (e: Exception) {
      return null
    } finally {
      // Each cleanup call is wrapped so a failing stop, such as on a decoder that never started,
      // cannot skip the releases or replace the result.
      codec?.runCatching { stop() }
      codec?.runCatching { release() }
      extractor.runCatching { release() }
    }
  }

  /**
   * Encode canonical PCM16 to one continuous AAC/LATM stream.
   *
   * Input and output are dequeued with short timeouts, so cancellation and the five-second
   * no-progress limit are checked on every pass.
   */
  fun encodeAac(
    pcm: ShortArray,
    checkActive: () -> Unit = {},
  ): EncodedAudio {
    val format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, Sound.RATE, 1).apply {
      setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
      setInteger(MediaFormat.KEY_BIT_RATE, 128_000)
      setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 16_384)
    }
    val codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC)
    // Remains null unless the encoder reports its output format; the configured input format is
    // returned instead.
    var outputFormat: MediaFormat? = null
    val samples = mutableListOf<EncodedAudio.Sample>()
    try {
      codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
      codec.start()
      var nextInputSample = 0
      var inputFinished = false
      var lastProgress = System.nanoTime()
      val info = MediaCodec.BufferInfo()
      while (true) {
        checkActive()
        // Unlike decode, this timeout and any codec error propagate to the caller.
        if (System.nanoTime() - lastProgress > 5_000_000_000L) throw IOException("Audio encoder did not finish in time")

        if (!inputFinished) {
          val inputIndex = codec.dequeueInputBuffer(5_000)
          if (inputIndex >= 0) {
            lastProgress = System.nanoTime()
            val input = codec.getInputBuffer(inputIndex)!!.order(ByteOrder.LITTLE_ENDIAN)
            // A chunk is limited by buffer capacity in shorts, the samples left and 2048; 5000
            // samples go in as 2048, 2048 and 904, then an empty end-of-stream buffer.
            val count = minOf(input.capacity() / 2, pcm.size - nextInputSample, 2_048)
            // The timestamp comes from the sample index, so it is unaffected by chunk sizes.
            val timeUs = nextInputSample * 1_000_000L / Sound.RATE
            // Empty input reaches this branch on the first buffer, so the encoder still receives
            // end-of-stream.
            if (count <= 0) {
              codec.queueInputBuffer(inputIndex, 0, 0, timeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
              inputFinished = true
            } else {
              input.clear()
              repeat(count) { index -> input.putShort(pcm[nextInputSample + index]) }
              codec.queueInputBuffer(inputIndex, 0, count * 2, timeUs, 0)
              nextInputSample += count
            }
          }
        }

        when (val outputIndex = codec.dequeueOutputBuffer(info, 5_000)) {
          MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
            outputFormat = codec.outputFormat
          }
          MediaCodec.INFO_TRY_AGAIN_LATER -> Unit
          else -> if (outputIndex >= 0) {
            lastProgress = System.nanoTime()
            val output = codec.getOutputBuffer(outputIndex)!!
            // Empty buffers and codec-config buffers are not stored, but the end-of-stream flag is
            // still checked after release.
            if (info.size > 0 && (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
              val payload = ByteArray(info.size)
              output.position(info.offset)
              output.get(payload)
              samples += EncodedAudio.Sample(payload, info.presentationTimeUs, info.flags)
            }
            codec.releaseOutputBuffer(outputIndex, false)
            if ((info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) break
          }
        }
      }
      return EncodedAudio(outputFormat ?: format, samples)
    } finally {
      runCatching { codec.stop() }
      runCatching { codec.release() }
    }
  }
}
