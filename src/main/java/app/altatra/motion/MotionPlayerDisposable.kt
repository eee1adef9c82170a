/*
 * Ties a media player's cleanup to leaving composition: disposal stops observing the lifecycle,
 * then releases the player held in shared state.
 */
package app.altatra.motion

import android.media.MediaPlayer
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

internal class MotionPlayerDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val playerState: MutableState<MediaPlayer?>,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycle.removeObserver(observer)
        playerState.value?.release()
        // Nulling the state means later readers find no player rather than a released one.
        playerState.value = null
    }
}
