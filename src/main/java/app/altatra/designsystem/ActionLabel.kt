/*
 * Renders an action label as text with a press detector that shows the label's caption through
 * ActionNames. The caption appears once at the start of each gesture, before the label's own
 * children see the press.
 */
package app.altatra.designsystem

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext

/**
 * Shows the label as text; pressing it flashes the action's name as a caption.
 */
@Composable
fun ActionLabel(
    label: String,
) {
    val context = LocalContext.current
    // Keyed on label, so the gesture handler restarts whenever the label changes. The captured
    // context is the one ActionNames uses to find the activity that hosts the caption.
    val felt = Modifier.pointerInput(label) {
        awaitEachGesture {
            // Listening on the Initial pass with requireUnconsumed = false sees the press before
            // any child does, and even after another handler has consumed it. The caption
            // therefore still appears on buttons that handle the tap themselves.
            awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
            ActionNames.show(context, label)
            // Reads events until every pointer is lifted, so a held or dragged press shows only
            // one caption. awaitEachGesture then waits for the next first down.
            var event = awaitPointerEvent(pass = PointerEventPass.Initial)
            while (event.changes.any { change -> change.pressed }) {
                event = awaitPointerEvent(pass = PointerEventPass.Initial)
            }
        }
    }
    val icon = when {
        label == "Done" || label == "Apply" || label == "Resolved" -> "Check"
        label.startsWith("Save") -> "Save"
        label.startsWith("Cancel") || label in listOf("Close", "Dismiss", "Keep", "Keep music", "Keep preset") -> "Close"
        label.startsWith("Delete") || label.startsWith("Remove") -> "DeleteOutline"
        label.startsWith("Create") || label == "New drawing" || label == "Add" -> "NewCanvas"
        label.contains("Retry", ignoreCase = true) || label == "Try again" || label.startsWith("Reset") ||
            label == "Check for updates" -> "Refresh"
        label.startsWith("Import") || label.startsWith("Replace") -> "Import"
        label.startsWith("Download") -> "Download"
        label.startsWith("Install") -> "SystemUpdate"
        label.contains("Preview", ignoreCase = true) || label.startsWith("Play") || label == "Make my reel ✨" -> "PlayArrow"
        label.contains("Focus mode") || label == "Show tools" -> "Fullscreen"
        label == "Swap orientation" -> "CropPortrait"
        label == "Skip" -> "ChevronRight"
        label == "Open" -> "Description"
        label == "Retest" -> "Refresh"
        label.contains("technical details") -> "Info"
        label.startsWith("Share") -> "Share"
        label == "Confirm installation in Android" -> "SystemUpdate"
        else -> null
    }
    if (icon == null) return UiText(label, felt)
    UiText(label, felt)
}
