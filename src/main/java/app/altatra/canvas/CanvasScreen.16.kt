package app.altatra.canvas

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.vector.ImageVector
import app.altatra.designsystem.ArtButton

/**
 * Argument order differs from compactLayoutChoose, which takes the tool last.
 */
private fun compactLayoutChooseTool(
    tool: Tool,
    model: CanvasViewModel,
    sheet: MutableState<Sheet>,
) = compactLayoutChoose(model, sheet, tool)

/** A compact panel action: close the sheet first, then run the action. */
private fun compactLayoutDismissAndInvoke(invoke: () -> Unit, sheet: MutableState<Sheet>) {
    // The sheet is cleared before the action runs, so an action that opens its own sheet is not
    // overwritten by this reset.
    compactLayoutSetSheet(sheet, Sheet.None)
    invoke()
}

private fun compactLayoutFocusWorkspace(
    model: CanvasViewModel,
    sheet: MutableState<Sheet>,
) {
    // Every compact panel entry closes the sheet first, so the workspace, sticker or settings view
    // never appears behind an open sheet.
    compactLayoutSetSheet(sheet, Sheet.None)
    model.workspaceFocus = true
}

private fun compactLayoutShowStickers(
    model: CanvasViewModel,
    sheet: MutableState<Sheet>,
) {
    compactLayoutSetSheet(sheet, Sheet.None)
    model.showStickers = true
}

private fun compactLayoutOpenWorkspaceSettings(
    model: CanvasViewModel,
    sheet: MutableState<Sheet>,
) {
    compactLayoutSetSheet(sheet, Sheet.None)
    model.workspaceSettingsOpen = true
}

@Composable
private fun IconTool(icon: ImageVector, description: String, active: Boolean, onClick: () -> Unit) {
    ArtButton(icon, description, onClick, selected = active)
}
