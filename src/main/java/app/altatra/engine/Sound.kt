/*
 * Synthesizes short effects and mixes them into one track. Each effect is a closed-form function
 * of time, sampled by a local helper into 16-bit samples at RATE and scaled to ±32000. Noisy
 * effects draw from a Random whose seed depends only on the effect, so every call gives the same
 * samples. mix places such arrays at sample offsets over an optionally looping music buffer, then
 * soft-clips the sum.
 */
package app.altatra.engine

import kotlin.math.PI
import kotlin.math.exp
import kotlin.math.sin
import kotlin.math.tanh

/**
 * Sound effects synthesized from sines and noise at 44.1kHz, plus a mixer that combines
 * them with an optional music loop into one track.
 */
object Sound {

    const val RATE = 44_100

    /** Synthesizes [sfx] as 16-bit mono samples at [RATE]; the noise seed is fixed per effect. */
    fun synth(sfx: Sfx): ShortArray {
        // Seeding with ordinal + 1 makes each effect's noise repeat on every call.
        val rng = kotlin.random.Random(sfx.ordinal + 1)
        fun make(seconds: Float, f: (t: Float, i: Int) -> Float): ShortArray {
            // For example, 0.12 s gives 5292 samples.
            val n = (seconds * RATE).toInt()
            return ShortArray(n) { i -> (f(i / RATE.toFloat(), i).coerceIn(-1f, 1f) * 32_000).toInt().toShort() }
        }
        // t is in cycles, so tone(ph) is one full sine per unit of ph.
        fun tone(t: Float): Float = sin(2 * PI * t).toFloat()
        return when (sfx) {
            // Frequency changes over time, so the phase is accumulated per sample rather than
            // computed as f·t. Here it sweeps from 900 Hz at t=0 to 300 Hz at t=0.12.
            Sfx.Pop -> { var ph = 0f; make(0.12f) { t, _ -> val f = 900f - 5000f * t; ph += f / RATE
                tone(ph) * exp(-40f * t) } }
            Sfx.Bounce -> { var ph = 0f; make(0.25f) { t, _ -> val f = 220f - 500f * t; ph += f / RATE
                tone(ph) * exp(-14f * t) } }
            // A 9 Hz wobble of ±120 Hz rides on a base pitch that rises from 180 Hz.
            Sfx.Boing -> { var ph = 0f; make(0.6f) { t, _ -> val f = sin(18 * PI * t).toFloat() * 120f + 180f + 200f * t
                ph += f / RATE; tone(ph) * exp(-4.5f * t) * 0.8f } }
            // A half-sine envelope peaks at 0.25 s. It also opens a one-pole low-pass on white
            // noise, with the coefficient rising from 0.05 to 0.30.
            Sfx.Whoosh -> { var lp = 0f; make(0.5f) { t, _ -> val env = sin(PI * t / 0.5f).toFloat()
                lp += (0.05f + 0.25f * env) * ((rng.nextFloat() * 2f - 1f) - lp); lp * env * 2.2f } }
            Sfx.Sparkle -> make(0.6f) { t, _ ->
                var v = 0.0
                for (k in 0 until 4) {
                    // Four partials at 1800, 2220, 2640 and 3060 Hz start 0.09 s apart. Their sum
                    // can exceed 1, where make clips it.
                    val onset = 0.09f * k
                    if (t >= onset) {
                        val dt = (t - onset).toDouble()
                        val freq = 1800f + 420f * k
                        v += sin(2f * PI * freq * dt) * exp(-14.0 * dt) * 0.35
                    }
                }
                v.toFloat() }
            Sfx.Click -> make(0.03f) { t, _ -> (rng.nextFloat() * 2f - 1f) * exp(-220f * t) }
            Sfx.Thud -> { var ph = 0f; make(0.3f) { t, _ -> val f = 90f - 120f * t; ph += f / RATE
                (tone(ph) + (rng.nextFloat() * 2f - 1f) * 0.3f * exp(-60f * t)) * exp(-10f * t) } }
            Sfx.Ding -> make(0.9f) { t, _ ->
                (tone(1320f * t) + tone(2640f * t) * 0.4f) * exp(-5f * t) * 0.6f }
        }
    }

    /** Mix a full track: optional music loop + cues, soft-clipped. */
    fun mix(
        seconds: Float,
        cues: List<Pair<Int, ShortArray>>,
        music: ShortArray? = null,
        musicVolume: Float = 0.6f,
        sfxVolume: Float = 0.9f,
    ): ShortArray {
        // At least one sample is produced, even when seconds is zero or negative.
        val n = (seconds * RATE).toInt().coerceAtLeast(1)
        val mix = FloatArray(n)
        // The music repeats by modulo to fill n. An empty buffer adds nothing.
        music?.let { m -> if (m.isNotEmpty()) for (i in 0 until n) mix[i] += m[i % m.size] / 32768f * musicVolume }
        for ((sample, wave) in cues) {
            for (i in wave.indices) {
                val at = sample + i
                // Cue samples falling before 0 or past the end are dropped, so cues may start
                // early or run over.
                if (at in 0 until n) mix[at] += (wave[i] / 32768f) * sfxVolume
            }
        }
        // tanh compresses overlapping sums smoothly instead of wrapping on overflow.
        return ShortArray(n) { (tanh(mix[it].toDouble()) * 32_000).toInt().toShort() }
    }
}
