/*
 * Renders a compact icon button with an optional caption below it, merged into one accessibility
 * node with button role and selected state. One interaction source feeds both the clickable and a
 * press-state flow, so pressing shrinks the icon slightly through an animated scale. Each click
 * first calls ActionNames.show with the label, then the caller's onClick. The test tag comes from
 * the EditorActions entry that matches the label, or from the raw label when nothing matches.
 */
package app.altatra.designsystem

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun QuietAction(
    icon: ImageVector,
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    selected: Boolean = false,
    enabled: Boolean = true,
    showLabel: Boolean = true,
    caption: String = label,
) {
    val context = LocalContext.current
    // Keyed on label, so the lookup reruns only when the label changes; a null result selects the
    // fallback test tag below.
    val item = remember(label) { EditorActions.find(label) }
    val tokens = Ink.tokens
    // The same source is handed to clickable, so pressed reflects real touches on this button.
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    val scale by animateFloatAsState(
        targetValue = if (pressed) 0.94f else 1f,
        label = "quiet-action-press",
    )
    // Example: a matched item with id 7 gives "editor-action-7"; an unmatched label "Undo" gives
    // "action-Undo".
    val stableId = item?.let { "editor-action-${it.id}" } ?: "action-$label"
    Column(
        modifier = modifier
            .testTag(stableId)
            .widthIn(min = 48.dp, max = 88.dp)
            .heightIn(min = 48.dp)
            .semantics(mergeDescendants = true) {
                // The icon's own description is null, so this translated label is the one merged
                // announcement; the visible caption is not used here.
                contentDescription = label.tr()
                this.selected = selected
                role = Role.Button
            }
            .clickable(
                interactionSource = interaction,
                indication = ripple(),
                enabled = enabled,
                onClick = remember(context, label, onClick) {
                    {
                        ActionNames.show(context, label)
                        onClick()
                    }
                },
            )
            .padding(horizontal = 4.dp, vertical = 6.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        UiIcon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier
                .size(24.dp)
                .graphicsLayer {
                    // Reading scale inside the graphicsLayer block lets the animation update the
                    // layer without recomposing this column.
                    scaleX = scale
                    scaleY = scale
                },
            tint = when {
                // Disabled is checked first, so a disabled but selected action still uses the
                // dimmed tint.
                !enabled -> tokens.textDim.copy(alpha = 0.35f)
                selected -> tokens.accent
                else -> tokens.text
            },
        )
        // The caption needs both the caller's showLabel and the global learningCaptions flag;
        // caption defaults to label.
        if (showLabel && ActionNames.learningCaptions) {
            UiText(
                text = caption,
                modifier = Modifier.padding(top = 3.dp),
                color = if (selected) tokens.accent else tokens.textDim,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                lineHeight = 12.sp,
                fontSize = 10.sp,
            )
        }
    }
}
