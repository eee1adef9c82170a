package app.altatra.canvas

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.altatra.designsystem.Ink
import app.altatra.designsystem.StudioButton
import app.altatra.designsystem.UiText
import app.altatra.designsystem.contextIcon
import app.altatra.designsystem.inkSpring

private const val TOOL_SIZE_MAX = 120f

/**
 * The context-sensitive brush slider. It reads the active tool and binds to the
 * matching [CanvasViewModel] value with the right range and step: size, opacity
 * for Brush/Shape/Fill, strength for Smudge/Blur and the soft eraser, and a text
 * hint for Text, Lasso and Eyedropper instead of a slider.
 */
@Composable
private fun ContextBrushSlider(model: CanvasViewModel, modifier: Modifier) {
    val ink = Ink.tokens
    // false: the size field is edited; true: the opacity or strength field.
    val showSizePx = rememberSaveable { mutableStateOf(false) }
    val tool = model.tool
    // Tools with no slider get a hint instead (text via canvas tap, rect
    // selection via drag, the eyedropper by touching the canvas), never a
    // px/% readout.
    val hint = when (tool) {
        Tool.Text -> "Tap canvas to add text"
        Tool.Lasso -> if (model.rectSelect) "Drag a selection rectangle" else "Draw around an area to select"
        Tool.Eyedropper -> "Touch canvas to pick a colour"
        else -> null
    }
    if (hint != null) {
        UiText(
            hint,
            modifier = modifier.heightIn(min = 64.dp).padding(horizontal = 10.dp, vertical = 8.dp),
            color = ink.text, size = 12.sp,
        )
        // Returning early skips the mode buttons and slider for these tools.
        return
    }
    // Which field this tool's stroke uses — drives the mode buttons and the
    // label. The soft eraser and Smudge/Blur carry a strength; Brush/Shape/Fill
    // carry an opacity; the fill bucket has no size.
    val isEraser = tool == Tool.Eraser
    val isFill = tool == Tool.Fill
    val showSize = !isFill
    val showOpacity = tool == Tool.Brush || tool == Tool.Shape || isFill
    val isSmudge = tool == Tool.Smudge || tool == Tool.Blur
    val showStrength = isSmudge || (isEraser && model.softEraser)
    // Fill has no size, so it always edits opacity; other tools edit opacity or strength only when
    // the toggle is on and the tool carries one of them.
    val byOpacity = !showSize || ((showOpacity || showStrength) && showSizePx.value)
    // Strength takes priority over opacity in every branch below, so a soft eraser or Smudge/Blur
    // never edits model.opacity even though byOpacity is true.
    val byStrength = showStrength && byOpacity

    // The readout, range and step swap with the value: strength 0–100 %,
    // opacity 5–100 % with 5 % stepper steps, size 1–120 px.
    val value = when {
        byStrength -> model.pixelStrength
        byOpacity -> model.opacity
        // The eraser keeps its own size, so switching between brush and eraser does not carry one
        // size over to the other.
        isEraser -> model.eraserSize
        else -> model.size
    }
    val readout = when {
        // Truncates rather than rounds, so 0.999 reads as 99%.
        byStrength -> "${(value * 100).toInt()}%"
        byOpacity -> "${(value * 100).toInt()}%"
        else -> "${value.toInt()} px"
    }
    val range = when {
        byStrength -> 0f..1f
        // The floor keeps a stroke from going fully invisible; strength alone may reach 0.
        byOpacity -> 0.05f..1f
        else -> 1f..TOOL_SIZE_MAX
    }
    val set: (Float) -> Unit = {
        when {
            byStrength -> model.pixelStrength = it
            byOpacity -> model.opacity = it
            isEraser -> model.eraserSize = it
            else -> model.size = it
        }
    }
    // Only opacity moves in 5 % steps; strength steps by 1f, so one stepper tap jumps across its
    // whole 0–1 range.
    val step = if (byOpacity) 0.05f else 1f
    Column(
        modifier = modifier
            .heightIn(min = 64.dp)
            .animateContentSize(animationSpec = inkSpring()) // value swap eases, not jumps
            .padding(horizontal = 4.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Mode buttons for the fields this tool carries (the active one
        // selected), then the current value.
        Row(
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (showSize) {
                // Size is selected whenever the value is not the opacity/strength field; Opacity
                // and Strength never both show, as no tool carries both.
                StudioButton(contextIcon("BrushSize"), label = "Size", onClick = { showSizePx.value = false }, selected = !byOpacity)
            }
            if (showOpacity) {
                StudioButton(contextIcon("PaintOpacity"), label = "Opacity", onClick = { showSizePx.value = true }, selected = byOpacity)
            }
            if (showStrength) {
                StudioButton(contextIcon("StrengthStrong"), label = "Strength", onClick = { showSizePx.value = true }, selected = byOpacity)
            }
            UiText(readout, color = ink.text, size = 12.sp, weight = FontWeight.Bold)
        }
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Clamped so a tap at either end stays in range, e.g. opacity 0.05 minus 0.05 stays at
            // 0.05.
            Stepper("\u2212") { set((value - step).coerceIn(range)) }
            Slider(
                value = value,
                onValueChange = set,
                valueRange = range,
                colors = SliderDefaults.colors(
                    thumbColor = ink.text,
                    activeTrackColor = ink.accent,
                    inactiveTrackColor = ink.textDim.copy(alpha = 0.7f),
                ),
                modifier = Modifier
                    .weight(1f)
                    .height(32.dp)
                    .semantics {
                        // The spoken label follows the same priority as the value, so it names the
                        // field the slider actually edits.
                        contentDescription = "${tool.name} " + when {
                            byStrength -> "strength"
                            byOpacity -> "opacity"
                            else -> "size"
                        }
                    },
            )
            Stepper("+") { set((value + step).coerceIn(range)) }
        }
    }
}
