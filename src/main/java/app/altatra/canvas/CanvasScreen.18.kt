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

/**
 * Shows a label and an enable button first. Once enabled, it shows − and + steppers around the
 * display text, with no slider.
 */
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

    if (!explicitControl) {
        // Remembered with no keys, so the same lambda is kept across recompositions. It only ever
        // sets the flag to true, and nothing shown sets it back to false.
        val onEnable = remember { { explicitControl = true } }
        Column {
            UiText(label, color = Ink.tokens.textDim, fontSize = 9.sp)
            StudioButton(icon = Icons.Rounded.Add, contentDescription = "Enable", onClick = onEnable)
        }
    } else {
        Column {
            UiText(label, color = Ink.tokens.textDim, fontSize = 9.sp)
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Keyed on value so each tap steps from the latest value, not the one seen when
                // the lambda was first remembered.
                val stepDown = remember(onChange, value, step, range) {
                    { onChange((value - step).coerceIn(range)) }
                }
                Stepper(symbol = "−", onClick = stepDown)
                UiText(display, color = Ink.tokens.text, fontSize = 11.sp)
                val stepUp = remember(onChange, value, step, range) {
                    { onChange((value + step).coerceIn(range)) }
                }
                Stepper(symbol = "+", onClick = stepUp)
            }
        }
    }
}

/**
 * A labeled slider with a stepper on each side. The label and display text sit on one row above
 * the control row.
 */
@Composable
private fun LabeledSlider(
    label: String,
    display: String,
    value: Float,
    range: ClosedFloatingPointRange<Float>,
    onChange: (Float) -> Unit,
    modifier: Modifier = Modifier,
) {
    val tokens = Ink.tokens
    // 5% steps for fractions, unit steps for whole-number values.
    val step = if (range.endInclusive <= 1f) 0.05f else 1f
    Column(
        modifier = modifier.padding(horizontal = 4.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.Top) {
            UiText(
                label,
                modifier = Modifier.weight(1f).padding(start = 30.dp),
                color = tokens.textDim,
                fontSize = 11.sp,
            )
            UiText(
                display,
                modifier = Modifier.padding(end = 30.dp),
                color = tokens.text,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
            )
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Keyed on value so each tap steps from the current value. Without it the cached
            // lambda would keep the first value, and repeated taps would resend the same result.
            // With range 0f..1f and value 0.03f, one tap gives -0.02f, which is clamped to 0f.
            val stepDown = remember(onChange, value, step, range) {
                { onChange((value - step).coerceIn(range)) }
            }
            Stepper(symbol = "−", onClick = stepDown)
            // Drags pass raw values straight to onChange and are not snapped to step. Only the
            // steppers move in fixed increments and clamp with coerceIn.
            Slider(
                value = value,
                onValueChange = onChange,
                modifier = Modifier.weight(1f).height(26.dp),
                valueRange = range,
                colors = SliderDefaults.colors(
                    thumbColor = tokens.text,
                    activeTrackColor = tokens.accent,
                    inactiveTrackColor = tokens.textDim.copy(alpha = 0.7f),
                ),
            )
            // The upper bound is clamped too. With range 1f..10f and value 10f, stepping up still
            // gives 10f.
            val stepUp = remember(onChange, value, step, range) {
                { onChange((value + step).coerceIn(range)) }
            }
            Stepper(symbol = "+", onClick = stepUp)
        }
    }
}

@Composable
private fun Stepper(
    symbol: String,
    onClick: () -> Unit,
) {
    // The icon and description come only from whether symbol is exactly "+". Any other string,
    // including "−" (U+2212), shows Remove and reads "Decrease".
    StudioButton(
        icon = if (symbol == "+") Icons.Rounded.Add else Icons.Rounded.Remove,
        contentDescription = if (symbol == "+") "Increase" else "Decrease",
        onClick = onClick,
    )
}
