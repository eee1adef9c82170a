package app.altatra.export

import android.media.MediaFormat

/** An encoded audio track, ready to mux: its [format] and its [samples] in order. */
class EncodedAudio(val format: MediaFormat, val samples: List<Sample>) {
    /** One encoded access unit with the MediaCodec buffer flags it came with. */
    class Sample(val payload: ByteArray, val presentationTimeUs: Long, val flags: Int)
}
