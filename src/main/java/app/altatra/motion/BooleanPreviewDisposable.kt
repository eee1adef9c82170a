package app.altatra.motion

import android.graphics.Bitmap
import androidx.compose.runtime.DisposableEffectResult

/** Recycles the preview bitmap when the effect leaves the composition. */
internal class BooleanPreviewDisposable(private val bitmap: Bitmap) : DisposableEffectResult {
    /**
     * The bitmap is recycled when the effect leaves composition, so it must not be drawn after
     * that point.
     */
    override fun dispose() = bitmap.recycle()
}
