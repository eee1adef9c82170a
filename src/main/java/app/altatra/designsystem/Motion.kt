/*
 * Shared motion helpers for the design system: a press modifier that animates scale from
 * interaction state, a reusable spring spec, and a remembered haptic trigger. One interaction
 * source feeds clickable, and its press, focus and hover states set a scale target that a bouncy
 * spring animates.
 */
package app.altatra.designsystem

import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.SpringSpec
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

/**
 * Tactile press feedback: spring scale-down on press, slight scale-up on
 * hover, an accent border while focused, and an optional light haptic on click.
 */
fun Modifier.pressable(
    enabled: Boolean = true,
    scaleDown: Float = 0.94f,
    haptic: Boolean = true,
    onClick: () -> Unit,
): Modifier = composed {
    // This same source is passed to clickable below; without that, the collected press, focus and
    // hover states would never change.
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    val focused by interaction.collectIsFocusedAsState()
    val hovered by interaction.collectIsHoveredAsState()
    // Press wins over hover, so a pressed, hovered control targets scaleDown (0.94 by default),
    // not 1.025; a disabled control always targets 1.
    val target = when {
        pressed && enabled -> scaleDown
        hovered && enabled -> 1.025f
        else -> 1f
    }
    // Animates toward each new target instead of jumping, so a tap springs from 1 toward 0.94 and
    // back with slight overshoot.
    val scale by animateFloatAsState(
        target,
        spring(dampingRatio = Spring.DampingRatioMediumBouncy,
               stiffness = Spring.StiffnessMedium),
        label = "press",
    )
    val feedback = LocalHapticFeedback.current
    // Indication is null because scale and the focus border take the place of a ripple; disabled
    // controls dim to 0.38 alpha.
    this
        .graphicsLayer { scaleX = scale; scaleY = scale; alpha = if (enabled) 1f else 0.38f }
        .then(
            if (focused) Modifier.border(2.dp, Ink.tokens.accent, RoundedCornerShape(12.dp))
            else Modifier
        )
        .clickable(
            interactionSource = interaction,
            indication = null,
            enabled = enabled,
            role = Role.Button,
            onClick = {
                if (haptic) feedback.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                onClick()
            },
        )
}

/** Shared spring spec. */
fun <T> inkSpring(): SpringSpec<T> = spring(
    dampingRatio = 0.8f,
    stiffness    = Spring.StiffnessMediumLow,
)

@Composable
fun rememberHaptic(): () -> Unit {
    val haptic = LocalHapticFeedback.current
    // Keyed on the haptic instance, so the returned lambda stays the same across recompositions
    // until that instance changes.
    return remember(haptic) {
        { haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove) }
    }
}
