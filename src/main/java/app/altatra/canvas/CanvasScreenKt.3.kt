/*
 * Shows a save-failure notice inside a box: the error message, a retry action, and a leave action
 * that needs two taps. The caller owns the armed state, so it persists across recompositions and
 * the caller decides when to clear it. The leave button reads that state through saveErrorArmed
 * and writes it through setSaveErrorArmed; this code only ever sets it to true.
 */
package app.altatra.canvas

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.altatra.designsystem.ArtButton
import app.altatra.designsystem.Ink
import app.altatra.designsystem.InkColors
import app.altatra.designsystem.UiText
import app.altatra.designsystem.contextIcon
import app.altatra.engine.Easing

@Composable
private fun BoxScope.SaveErrorBannerContent(
    message: String,
    onRetry: () -> Unit,
    onLeave: () -> Unit,
    armed: MutableState<Boolean>,
) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // The message follows a fixed prefix symbol and uses semibold 14sp text in the theme's
        // text color.
        UiText("\u26A0\uFE0F $message", null, Ink.tokens.text, 14.sp, weight = FontWeight.SemiBold)
        Spacer(Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Retry runs onRetry directly and leaves the armed state as it is, so a leave that is
            // already armed stays armed after a retry.
            ArtButton(contextIcon("Refresh"), "Try again", onRetry)
            // Data-loss guard: the first tap arms, the second tap leaves. The
            // label morphs to flag the risk.
            ArtButton(
                contextIcon("Close"),
                if (saveErrorArmed(armed)) "Tap again to leave without saving" else "Leave without saving",
                onClick = { if (saveErrorArmed(armed)) onLeave() else setSaveErrorArmed(armed, true) },
                selected = saveErrorArmed(armed),
            )
            // While armed, the warning is repeated in pink at 12sp beside the buttons, on top of
            // the changed button label and its selected look.
            if (saveErrorArmed(armed)) UiText("Tap again to leave without saving", null, InkColors.pink, 12.sp)
        }
    }
}
