/*
 * Disposal result for a composition effect that clears the view model's tween preview by setting
 * it to null.
 */
package app.altatra.canvas

import androidx.compose.runtime.DisposableEffectResult

public class TweenPreviewDisposable(private val vm: CanvasViewModel) : DisposableEffectResult {
    override fun dispose() {
        vm.tweenPreview = null
    }
}
