package app.altatra.canvas

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FullscreenExit
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.altatra.designsystem.GlassPanel
import app.altatra.designsystem.Ink
import app.altatra.designsystem.UiText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Content of the canvas screen's constraints box: either the focus-mode canvas
 * or the regular workspace, plus the save-error banner when a save failed.
 */
@Composable
private fun BoxWithConstraintsScope.CanvasScreenBoxContent(
    model: CanvasViewModel,
    workspaceState: SaveableStateHolder,
    isCompactWorkspace: Boolean,
    onToggleSearch: () -> Unit,
    onTogglePresent: () -> Unit,
    onBack: () -> Unit,
    onClose: (() -> Unit)?,
    scope: CoroutineScope,
    onResolveLocal: () -> Unit,
) {
    // Workspace focus mode: hide every edit tool.
    if (model.workspaceFocus) {
        // In focus mode no tool rails/bars shrink the host, so every screen edge is clear.
        model.setFitInsets(
            top = 0f,
            start = 0f,
            bottom = 0f,
            end = 0f,
        )
        // Full-canvas editing with no clutter: the drawing fills the whole
        // box, with only a tiny exit affordance floating in the corner.
        DrawingSurface(
            model = model,
            modifier = Modifier.fillMaxSize(),
        )
        // Drawn after the surface in the same box, so it sits on top of the drawing in the top-end
        // corner, below the status bar.
        GlassPanel(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .statusBarsPadding()
                .padding(12.dp),
            padding = PaddingValues(8.dp),
            bordered = true,
        ) {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.End,
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    UiText(
                        text = "Focus mode",
                        color = Ink.tokens.textDim,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    FilledTonalButton(
                        onClick = remember(model) { { model.workspaceFocus = false } },
                        modifier = Modifier.heightIn(min = 48.dp),
                    ) {
                        // No content description is set; the "Focus mode" label beside the button
                        // is the only text.
                        Icon(Icons.Default.FullscreenExit, contentDescription = null, modifier = Modifier.size(18.dp))
                    }
                }
                // Tells the user that Back also leaves focus mode, since the only visible control
                // is the small exit button.
                UiText(
                    text = "Tools are hidden · Back also restores them",
                    modifier = Modifier.padding(horizontal = 4.dp, vertical = 2.dp),
                    color = Ink.tokens.textDim,
                    fontSize = 11.sp,
                )
            }
        }
    } else {
        // Keep the workspace's saveable state across focus-mode toggles.
        workspaceState.SaveableStateProvider("drawing-workspace") {
            // Only offered when the host can close the editor.
            val onExitEdit: (() -> Unit)? = onClose?.let { close ->
                remember(model, scope, close) {
                    {
                        // The canvas edit is cancelled and the selection committed before the
                        // pending save is awaited, so the save being awaited covers the committed
                        // selection.
                        model.cancelCanvasEdit()
                        model.commitSelection()
                        scope.launch {
                            // Suspends until the save already in flight finishes, so closing never
                            // drops unsaved work. It runs in the caller's scope, so the wait lives
                            // on after this composable leaves.
                            model.awaitPendingSave()
                            close()
                        }
                    }
                }
            }
            // Only reached outside focus mode. onExitEdit is null when the host gave no onClose.
            CompactLayout(
                model = model,
                isCompact = isCompactWorkspace,
                onToggleSearch = onToggleSearch,
                onTogglePresent = onTogglePresent,
                onBack = onBack,
                onExitEdit = onExitEdit,
            )
        }
    }
    // A failed save is shown with a one-tap retry.
    model.saveError?.let { message ->
        SaveErrorBanner(
            message = message,
            onRetry = remember(model) { { model.retrySave() } },
            onResolveLocal = onResolveLocal,
            modifier = Modifier
                .align(Alignment.TopCenter)
                .statusBarsPadding()
                .padding(start = 12.dp, top = 64.dp, end = 12.dp),
        )
    }
}
