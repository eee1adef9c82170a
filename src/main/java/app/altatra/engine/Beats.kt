package app.altatra.engine

/**
 * Beat detection over the song's PCM: short-time energy, an onset when energy
 * rises both above the recent average and above the previous hop.
 */
object Beats {
    /** Onset times (seconds), sorted. [minGap] stops machine-gun detections. */
    fun detect(pcm: ShortArray, rate: Int = 44100, minGap: Float = 0.25f): List<Float> {
        val hop = 1024
        val frames = pcm.size / hop
        if (frames < 4) return emptyList()
        val energy = FloatArray(frames)
        for (f in 0 until frames) {
            var s = 0.0
            // Frames are non-overlapping 1024-sample blocks, and trailing samples short of a full
            // hop are ignored.
            for (i in f * hop until (f + 1) * hop) {
                val v = pcm[i] / 32768.0
                s += v * v
            }
            energy[f] = (s / hop).toFloat()
        }
        // At 44100 Hz this is 44100 / 1024 = 43 frames.
        val hist = (rate / hop).coerceAtLeast(4)   // ~1s of context
        val onsets = mutableListOf<Float>()
        var lastTime = -1f
        for (f in 0 until frames) {
            val lo = maxOf(0, f - hist)
            // The window looks back hist frames and ahead hist/4. It always includes f, so the
            // division below never divides by zero.
            val hi = minOf(frames, f + hist / 4)
            var avg = 0f
            for (j in lo until hi) avg += energy[j]
            avg /= (hi - lo)
            // At f = 0 the previous energy counts as zero.
            val rising = energy[f] > (if (f == 0) 0f else energy[f - 1]) * 1.3f
            // The 1e-4 floor keeps near-silent passages from triggering on relative jumps alone.
            val aboveAvg = energy[f] > avg * 1.6f && energy[f] > 1e-4f
            val t = f * hop.toFloat() / rate
            if (rising && aboveAvg && (lastTime < 0 || t - lastTime >= minGap)) {
                onsets += t
                lastTime = t
            }
        }
        return onsets
    }
}
