package app.altatra.canvas

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ContentCopy
import androidx.compose.material.icons.rounded.DeleteOutline
import androidx.compose.material.icons.rounded.Movie
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.altatra.designsystem.GlassPanel
import app.altatra.designsystem.Ink
import app.altatra.designsystem.StudioButton
import app.altatra.designsystem.UiText
import app.altatra.designsystem.contextIcon
import app.altatra.engine.Easing

// The SelectionActions composable: back handling, the tween preview effects, the
// disposal hook and the selection toolbar shown over the canvas.
// Members used here but declared elsewhere in this file:
// @Composable private fun glassPanelContent(model: CanvasViewModel, tokens: InkTokens, tweenOpen: MutableState<Boolean>, steps: MutableState<Int>, easing: MutableState<Easing>, squash: MutableState<Boolean>, boxScope: BoxScope)

/**
 * Floating actions for the moving selection: flip horizontally/vertically, duplicate,
 * delete, animate and commit (✓).
 */
@Composable
private fun SelectionActions(model: CanvasViewModel) {
    val tokens = Ink.tokens
    // The raw state holders are kept alongside the delegates because the popover content receives
    // them as MutableState and writes back into the same values.
    val tweenOpenState = remember { mutableStateOf(false) } // the animate/tween options popover
    var tweenOpen by tweenOpenState
    // Six steps, ease-in-out and squash on are the defaults each time this composable enters the
    // composition; they are not kept across selections.
    val stepsState = remember { mutableStateOf(6) }
    val steps by stepsState
    val easingState = remember { mutableStateOf(Easing.EaseInOut) }
    val easing by easingState
    val squashState = remember { mutableStateOf(true) }
    val squash by squashState

    // Back closes the tween options while they are open.
    BackHandler(enabled = tweenOpen) {
        tweenOpen = false
        // Cleared here as well as by the effect, so the preview disappears on the same frame as
        // the back press.
        model.tweenPreview = null
    }

    // Drive a live, editor-wide preview of the tween while the animate options are active.
    LaunchedEffect(tweenOpen, steps, easing, squash, model.canTween) {
        // Clearing to null whenever the popover closes or tweening becomes unavailable keeps a
        // stale preview from lingering; any change to steps, easing or squash reruns this and
        // replaces the preview.
        model.tweenPreview = if (tweenOpen && model.canTween) Triple(steps, easing, squash) else null
    }
    // Leaving the composition ends the preview.
    DisposableEffect(Unit) { onDispose { model.tweenPreview = null } }

    // Two containers, one at a time. The tween options open as their own glass
    // bubble instead of the toolbar pill — a separate floating card, not a row inside
    // the pill. Both share the GlassPanel look.
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The same condition gates the pill below, so exactly one of the two containers is shown;
        // if canTween turns false while open, the pill returns even though tweenOpen stays true.
        if (tweenOpen && model.canTween) {
            // Tween options in their own glass bubble, at most 640dp wide and centered.
            GlassPanel(
                Modifier.widthIn(max = 640.dp),
                RoundedCornerShape(22.dp),
                PaddingValues(12.dp),
                true,
            ) { glassPanelContent(model, tokens, tweenOpenState, stepsState, easingState, squashState, this) }

            Spacer(Modifier.height(8.dp))
        }

        // Actions pill — hidden while the tween options are open, so the two never
        // render together.
        if (!(tweenOpen && model.canTween)) {
            GlassPanel(
                Modifier,
                CircleShape,
                PaddingValues(horizontal = 6.dp, vertical = 4.dp),
                true,
            ) {
                // Horizontal scrolling keeps every action reachable when the pill is wider than
                // the screen.
                Row(
                    modifier = Modifier.horizontalScroll(rememberScrollState()),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    UiText(
                        text = "${model.selection.size} selected",
                        modifier = Modifier.padding(horizontal = 10.dp),
                        color = tokens.textDim,
                        fontSize = 13.sp,
                    )
                    StudioButton(contextIcon("FlipHorizontal"), "Flip horizontally", { model.flipSelection(horizontal = true) })
                    StudioButton(contextIcon("FlipVertical"), "Flip vertically", { model.flipSelection(horizontal = false) })
                    StudioButton(Icons.Rounded.ContentCopy, "Duplicate", { model.duplicateSelection() })
                    StudioButton(Icons.Rounded.DeleteOutline, "Delete", { model.deleteSelection() })
                    if (model.animationMode) {
                        // Shown only in animation mode and disabled unless tweening is possible;
                        // active highlights it while the options are open.
                        StudioButton(Icons.Rounded.Movie, "Animate", { tweenOpen = !tweenOpen }, active = tweenOpen, enabled = model.canTween)
                    }
                    // Commit stays last so it sits at the trailing end of the row.
                    StudioButton(contextIcon("Check"), "Keep move", { model.commitSelection() }) // ✓ commit the moved content
                }
            }
        }
    }
}
