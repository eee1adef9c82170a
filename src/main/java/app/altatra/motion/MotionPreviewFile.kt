/*
 * Writes the scene's audio samples to a WAV file in the cache directory, named by scene id, and
 * returns it. Returns null when the view model yields no samples.
 */
package app.altatra.motion

import android.content.Context

import app.altatra.canvas.SoundPreview
import app.altatra.engine.MotionScene

import java.io.File

internal class MotionPreviewFile(
    private val vm: MotionViewModel,
    private val scene: MotionScene,
    private val context: Context,
) {
    suspend operator fun invoke(): File? {
        val samples = vm.audioSamples(scene) ?: return null
        val file = File(context.cacheDir, "motion-preview-${scene.id}.wav")
        SoundPreview.writeWav(file, samples)
        return file
    }
}
