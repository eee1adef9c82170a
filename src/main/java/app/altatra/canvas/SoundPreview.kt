package app.altatra.canvas

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.media.MediaPlayer
import app.altatra.engine.Sfx
import app.altatra.engine.Sound
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Plays the canvas sounds while the animation runs: frame effects through a short AudioTrack
 * each, the music loop through a MediaPlayer over a WAV copy of its PCM in the cache.
 */
class SoundPreview(context: Context) {

    private val musicFile = File(context.cacheDir, "canvas-music-preview.wav")
    private var musicReady = false
    private var player: MediaPlayer? = null
    private var effect: AudioTrack? = null
    private val effects = HashMap<Sfx, ShortArray>()

    /** Takes the music loop that [startMusic] plays; any playing music stops. */
    fun setMusic(pcm: ShortArray) {
        // Stops the player before the file under it is rewritten.
        stopMusic()
        writeWav(musicFile, pcm)
        musicReady = true
    }

    /** Starts the music loop at [positionMs] (wrapped into the clip) with [volume] 0..1. */
    fun startMusic(positionMs: Int, volume: Float) {
        if (!musicReady) return
        stopMusic()
        // Music that cannot be played leaves the animation silent rather than stopping it.
        player = runCatching {
            MediaPlayer().apply {
                setDataSource(musicFile.path)
                prepare()
                isLooping = true
                // Duration can be unknown (not positive), so the seek is skipped then. 7500 ms
                // into a 3000 ms loop starts at 1500 ms.
                if (duration > 0) seekTo(positionMs % duration)
                setVolume(volume, volume)
                start()
            }
        }.getOrNull()
    }

    /** Plays [sfx] once, cutting off the previous effect; its buffer holds the whole effect, filled before play. */
    fun play(sfx: Sfx) {
        // Only one effect track exists at a time; the previous one is freed first.
        effect?.release()
        // Each effect is synthesised once, then reused from the cache.
        val pcm = effects.getOrPut(sfx) { Sound.synth(sfx) }
        effect = AudioTrack.Builder()
            .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).build())
            .setAudioFormat(FORMAT)
            .setTransferMode(AudioTrack.MODE_STREAM)
            .setBufferSizeInBytes(pcm.size * 2)
            .build()
            .also { it.write(pcm, 0, pcm.size); it.play() }
    }

    fun stopMusic() {
        player?.release()
        player = null
    }

    fun release() {
        stopMusic()
        effect?.release()
        effect = null
        musicFile.delete()
    }

    companion object {
        private val FORMAT = AudioFormat.Builder()
            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
            .setSampleRate(Sound.RATE)
            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
            .build()

        /** Writes [pcm] (16-bit mono at [Sound.RATE]) as a RIFF WAV file. */
        fun writeWav(file: File, pcm: ShortArray) {
            // Data size is in bytes, two per sample. 1000 samples give 2000 data bytes and a
            // 2044-byte file.
            val data = pcm.size * 2
            val out = ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN)
            out.put("RIFF".toByteArray()).putInt(36 + data).put("WAVE".toByteArray())
            // fmt chunk: 16 bytes, PCM (1), one channel. Byte rate is RATE·2 and block align 2, at
            // 16 bits.
            out.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1)
                .putInt(Sound.RATE).putInt(Sound.RATE * 2).putShort(2).putShort(16)
            out.put("data".toByteArray()).putInt(data)
            // The short view starts after the 44-byte header and keeps the little-endian order.
            out.asShortBuffer().put(pcm)
            file.writeBytes(out.array())
        }
    }
}
