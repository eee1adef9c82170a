/*
 * Key event handler that clears the view model's workspace focus when Escape is pressed.
 */
package app.altatra.canvas

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.key

internal class EscapeKeyHandler(private val vm: CanvasViewModel) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Returns true only when it cleared focus, so other keys or Escape without focus return
        // false and go unhandled.
        if (event.key == Key.Escape && vm.workspaceFocus) {
            vm.workspaceFocus = false
            return true
        }
        return false
    }
}
