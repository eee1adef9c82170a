/*
 * Shows a labelled brush setting, first as a label with a single add button and, once that is
 * tapped, as minus and plus steppers around the caller's display text. Only the enabled flag is
 * held here. The value is owned by the caller: each step sends a new, clamped value through
 * onChange and relies on the caller to pass it back in.
 */
package app.altatra.canvas

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Remove
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.altatra.designsystem.Ink
import app.altatra.designsystem.StudioButton
import app.altatra.designsystem.UiText

@Composable
private fun ContextBrushSlider(
    label: String,
    display: String,
    value: Float,
    range: ClosedFloatingPointRange<Float>,
    onChange: (Float) -> Unit,
) {
    // The stepper controls stay hidden until they are explicitly enabled.
    var explicitControl by remember { mutableStateOf(false) }
    // 5% steps for fractions, unit steps for whole-number values.
    val step = if (range.endInclusive <= 1f) 0.05f else 1f

    // The flag lives in remember, so the steppers stay shown across recompositions but go back to
    // hidden if this composable leaves the composition.
    if (!explicitControl) {
        val onEnable = remember { { explicitControl = true } }
        Column {
            UiText(label, color = Ink.tokens.textDim, fontSize = 9.sp)
            StudioButton(icon = Icons.Rounded.Add, contentDescription = "Enable", onClick = onEnable)
        }
    } else {
        Column {
            UiText(label, color = Ink.tokens.textDim, fontSize = 9.sp)
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The value key rebuilds the lambda on each change so a step starts from the
                // current value. For example, 0.98 in 0..1 gives 1.03, which is clamped to 1.0.
                val stepDown = remember(onChange, value, step, range) {
                    { onChange((value - step).coerceIn(range)) }
                }
                // At the lower bound the clamp returns the same value, yet onChange is still
                // called.
                Stepper(symbol = "−", onClick = stepDown)
                UiText(display, color = Ink.tokens.text, fontSize = 11.sp)
                // In a range such as 1..100, a value of 100 steps to 101, which is clamped back to
                // 100.
                val stepUp = remember(onChange, value, step, range) {
                    { onChange((value + step).coerceIn(range)) }
                }
                Stepper(symbol = "+", onClick = stepUp)
            }
        }
    }
}
