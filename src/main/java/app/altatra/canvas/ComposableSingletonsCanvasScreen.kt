/*
 * Holds fixed Compose content lambdas as object properties, each built once when the object is
 * first used and then reused wherever it is passed. Most take a RowScope receiver, so they fit
 * row-shaped content slots; the receiver-less ones fit plain slots such as a text field's label
 * and placeholder. No state is shared or changed.
 */
package app.altatra.canvas

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.FullscreenExit
import androidx.compose.material.icons.rounded.Gesture
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.altatra.designsystem.ActionLabel
import app.altatra.designsystem.UiIcon
import app.altatra.designsystem.UiText

// Static composable content lambdas shared by the canvas screen.
internal object ComposableSingletonsCanvasScreen {
  val canvasQualityText: @Composable () -> Unit = { UiText("Canvas quality") }

  val switchToVectorLabel: @Composable RowScope.() -> Unit = @Composable { UiText("Switch to Vector") }

  val saveDrawingLabel: @Composable RowScope.() -> Unit = @Composable { UiText("Save drawing") }

  val showToolsLabel: @Composable RowScope.() -> Unit = @Composable {
    // The null content description leaves the following text as the only accessible name; the 8.dp
    // spacer keeps the 20.dp icon off the text.
    UiIcon(Icons.Rounded.FullscreenExit, null, Modifier.size(20.dp))
    Spacer(Modifier.width(8.dp))
    UiText("Show tools")
  }

  /**
   * Separate from the dialog's Cancel lambda below, though both render the same label.
   */
  val cancelLabel: @Composable RowScope.() -> Unit = @Composable { ActionLabel("Cancel") }

  val textFieldLabel: @Composable () -> Unit = { UiText("Text content") }

  val textFieldPlaceholder: @Composable () -> Unit = { UiText("Type something awesome") }

  val addLabel: @Composable RowScope.() -> Unit = @Composable { ActionLabel("Add") }

  val textDialogCancelLabel: @Composable RowScope.() -> Unit = @Composable { ActionLabel("Cancel") }

  val keepOriginalStrokeLabel: @Composable RowScope.() -> Unit = @Composable { UiText("Keep original stroke") }

  val vectorStudioLabel: @Composable RowScope.() -> Unit = @Composable {
    Icon(Icons.Rounded.Gesture, null, Modifier.size(22.dp))
    Spacer(Modifier.width(8.dp))
    // The only text here with an explicit font size.
    UiText("Vector studio · points & combine", fontSize = 13.sp)
  }

  val reelGuideLabel: @Composable RowScope.() -> Unit = @Composable { UiText("9:16 guide") }
}
