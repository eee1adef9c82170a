/*
 * Draws a round icon button with a hover tooltip showing its label, and a spring animation that
 * shrinks it when pressed and grows it slightly when selected. The remembered interaction source
 * is shared with the inner IconButton, so its press state drives the scale. Selection shows a soft
 * accent circle, a check badge and a semantics flag. A click first passes the label to
 * ActionNames.show, then calls the caller's onClick.
 */
package app.altatra.designsystem

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.rememberTooltipState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.graphics.graphicsLayer

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ArtButton(
    icon: ImageVector,
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    selected: Boolean = false,
    enabled: Boolean = true,
    size: Dp = 48.dp,
) {
    val context = LocalContext.current
    val tokens = Ink.tokens
    // Touch target never drops below 48dp.
    val touchSize = maxOf(48.dp, size)
    // Remembered so the same source survives recomposition; without it, the pressed state would
    // reset every frame it changed.
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()
    // Pressed wins over selected, so pressing a selected button targets 0.9, not 1.04; a damping
    // ratio below 1 lets the spring overshoot a little before settling.
    val scale by animateFloatAsState(
        targetValue = when {
            pressed -> 0.9f
            selected -> 1.04f
            else -> 1f
        },
        animationSpec = spring(dampingRatio = 0.72f, stiffness = 600f),
        label = "art-control",
    )
    // The caller's modifier goes on this outer tooltip box, not on the button, so layout modifiers
    // place the whole control.
    TooltipBox(
        positionProvider = TooltipDefaults.rememberPlainTooltipPositionProvider(),
        tooltip = { PlainTooltip { UiText(label) } },
        state = rememberTooltipState(),
        modifier = modifier,
    ) {
        IconButton(
            onClick = { ActionNames.show(context, label); onClick() },
            modifier = Modifier.size(touchSize)
                .semantics { this.selected = selected }
                .background(
                    if (selected) tokens.accentSoft.copy(alpha = 0.34f) else Color.Transparent,
                    CircleShape,
                ),
            enabled = enabled,
            interactionSource = interactionSource,
        ) {
            Box(
                Modifier.fillMaxSize().graphicsLayer {
                    scaleX = scale
                    scaleY = scale
                    // This layer alpha stacks with the dimmed icon tint below, so a disabled icon
                    // ends near 0.35 × 0.32 ≈ 0.11 opacity, while the check badge ends at 0.35.
                    alpha = if (enabled) 1f else 0.35f
                },
                contentAlignment = Alignment.Center,
            ) {
                UiIcon(
                    icon,
                    label,
                    Modifier.size(touchSize - 8.dp),
                    if (enabled) tokens.text else tokens.text.copy(alpha = 0.32f),
                )
                if (selected) {
                    // The badge has no content description because the semantics flag on the
                    // button already reports selection.
                    Icon(
                        Icons.Rounded.Check,
                        null,
                        Modifier.align(Alignment.TopEnd).padding(3.dp).size(12.dp)
                            .background(tokens.panelStrong, RoundedCornerShape(6.dp)),
                        tint = tokens.accent,
                    )
                }
            }
        }
    }
}
