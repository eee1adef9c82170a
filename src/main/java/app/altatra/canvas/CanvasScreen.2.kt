package app.altatra.canvas

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import app.altatra.designsystem.Ink
import app.altatra.designsystem.InkTokens
import app.altatra.designsystem.PolishedDialog
import app.altatra.designsystem.UiText
import app.altatra.doc.PaintMode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** User-initiated exit: cancels the open edit, flushes pending saves, then leaves.
 * Ignored while an exit is already running. */
private fun requestCanvasExit(
    model: CanvasViewModel,
    scope: CoroutineScope,
    exiting: MutableState<Boolean>,
    onExit: () -> Unit,
) {
    if (!exiting.value) {
        // Set before anything else, so a second back press or tap during the suspended flush does
        // not cancel the edit twice or start a second flush.
        exiting.value = true
        // The open edit is cancelled before the flush, so the flush does not carry a half-finished
        // edit.
        model.cancelCanvasEdit()
        scope.launch {
            try {
                model.flush()
                onExit()
            } catch (error: Throwable) {
                // Re-arms the exit when the flush or onExit throws, so the user can try again; the
                // error is then rethrown to the launching scope.
                exiting.value = false
                throw error
            }
        }
    }
}

// Flush pending work when the app leaves the foreground and stop playback;
// resume foreground work when it comes back.
private fun DisposableEffectScope.observeLifecycle(
    lifecycle: Lifecycle,
    model: CanvasViewModel,
): DisposableEffectResult {
    val observer = LifecycleEventObserver { _, e ->
        when (e) {
            Lifecycle.Event.ON_PAUSE -> {
                // Drags are cancelled and playback is cleared and stopped before the flush, so the
                // flushed state does not depend on a drag or frame that was still in progress.
                model.cancelSingleDrags()
                model.playFrame = null
                model.onPlayStop()
                model.flush()
            }

            // Only pause and resume are handled; every other lifecycle event is ignored.
            Lifecycle.Event.ON_RESUME -> model.foreground()

            else -> Unit
        }
    }
    lifecycle.addObserver(observer)
    // Removing the observer on dispose keeps a lifecycle that outlives this screen from calling
    // into a discarded model.
    return onDispose {
        lifecycle.removeObserver(observer)
    }
}

@Composable
private fun CanvasScreenContent(
    primary: Color,
    tokens: InkTokens,
    model: CanvasViewModel,
    compact: Boolean,
    onExit: () -> Unit,
    scope: CoroutineScope,
    holder: SaveableStateHolder,
    onToolbarAction: () -> Unit,
    onLayerAction: () -> Unit,
    onMenuAction: () -> Unit,
    onShortcut: () -> Unit,
) {
    // The canvas theme's primary colour replaces the global one; onPrimary
    // follows the dark/light tokens.
    MaterialTheme(
        colorScheme = MaterialTheme.colorScheme.copy(
            primary = primary,
            onPrimary = if (tokens.isDark) Color(0xFF171124) else Color.White,
        ),
    ) {
        // The dialog shows while canvasNotice is non-null; each button either dismisses it or
        // retries the save, and a failed retry can post a new notice.
        model.canvasNotice?.let { notice ->
            PolishedDialog(
                onDismissRequest = remember(model) { model::dismissCanvasNotice },
                title = { UiText(text = "Picture couldn't be saved") },
                dismissButton = {
                    TextButton(
                        onClick = remember(model) {
                            {
                                // The mode is switched before the notice is dismissed, so the
                                // dialog closes with vector mode already chosen.
                                model.paintMode = PaintMode.Vector
                                model.dismissCanvasNotice()
                            }
                        },
                    ) { UiText(text = "Vector mode") }
                },
                confirmButton = {
                    TextButton(
                        onClick = remember(scope, model) {
                            { scope.launch { model.saveDrawingAsPng() } }
                        },
                    ) { UiText(text = "Try again") }
                },
                content = {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        UiText(text = notice)
                        UiText(
                            text = "Save before leaving this drawing.",
                            color = Ink.tokens.textDim,
                            fontSize = 12.sp,
                        )
                    }
                },
            )
        }

        // Workspace settings open as a sheet over the canvas.
        if (model.workspaceSettingsOpen) {
            WorkspaceSheet(
                model,
                compact,
                onExit,
                onClose = remember(model) { { model.workspaceSettingsOpen = false } },
            )
        }

        // Back leaves workspace focus before anything else.
        BackHandler(model.workspaceFocus, remember(model) { { model.workspaceFocus = false } })

        // The theme's background fills the whole screen, not just the area
        // behind the canvas frame.
        BoxWithConstraints(
            Modifier.fillMaxSize().background(Ink.tokens.background)
                .onPreviewKeyEvent(remember(model) { model::handleKeyEvent }),
        ) {
            canvasScreenBoxContent(
                model,
                holder,
                compact,
                onExit,
                onToolbarAction,
                onLayerAction,
                onMenuAction,
                scope,
                onShortcut,
            )
        }
    }
}
