/*
 * Disposal result that removes the window-focus listener from the editor view's tree observer,
 * then calls cancelSingleDrags on the view model.
 */
package app.altatra.canvas

import android.view.View
import android.view.ViewTreeObserver
import androidx.compose.runtime.DisposableEffectResult

public class WindowFocusDisposable(
    private val editorView: View,
    private val focus: ViewTreeObserver.OnWindowFocusChangeListener,
    private val vm: CanvasViewModel,
) : DisposableEffectResult {
    override fun dispose() {
        editorView.viewTreeObserver.removeOnWindowFocusChangeListener(focus)
        vm.cancelSingleDrags()
    }
}
