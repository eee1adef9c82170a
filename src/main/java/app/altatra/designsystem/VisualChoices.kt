/*
 * Builds two Compose choice controls for a design-system picker: a 48dp tile that previews a blend
 * mode with two overlapping circles, and an art button with an optional caption beneath it. The
 * tile wraps its content in a plain tooltip showing the label. It reports its selected state and a
 * translated description to accessibility. A tap calls ActionNames.show before the caller's
 * action. The caption variant leaves the drawing to ArtButton, with an icon looked up from the
 * key.
 */
package app.altatra.designsystem

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.rememberTooltipState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BlendArt(
    key: String,
    label: String,
    on: Boolean,
    action: () -> Unit,
) {
    // The context is read here during composition because the click lambda runs later, outside
    // composition, where LocalContext cannot be read.
    val context = LocalContext.current
    val c = Ink.tokens
    TooltipBox(
        positionProvider = TooltipDefaults.rememberPlainTooltipPositionProvider(),
        tooltip = { PlainTooltip { UiText(label) } },
        state = rememberTooltipState(),
    ) {
        Box(
            Modifier
                .size(48.dp)
                .semantics {
                    selected = on
                    contentDescription = tr(label)
                }
                .clickable(role = Role.Button) {
                    // The action name is shown first, then the caller's action runs, so both
                    // happen on every tap.
                    ActionNames.show(context, label)
                    action()
                },
            contentAlignment = Alignment.Center
        ) {
            // Two overlapping circles previewing the blend mode named by the key
            Canvas(Modifier.size(40.dp).graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }) {
                // The canvas layer is composited offscreen, so the blend mode below mixes only
                // with this background and the violet circle, not with whatever lies behind the
                // tile.
                drawRoundRect(Color(0xFFF1EDFF), cornerRadius = CornerRadius(8.dp.toPx()))
                // The radius is 0.29 of the width, about 11.6dp on a 40dp canvas. The centres sit
                // 0.24w apart across and 0.2w apart down, about 0.31w in all, which is less than
                // the 0.58w sum of the radii, so the circles always overlap.
                drawCircle(Color(0xFF8B5CF6), radius = size.width * 0.29f, center = Offset(size.width * 0.38f, size.height * 0.40f))
                // "Add" maps to Plus, and any unrecognised key falls back to SrcOver, which paints
                // the cyan circle normally.
                val mode = when (key) {
                    "Screen" -> BlendMode.Screen
                    "ColorDodge" -> BlendMode.ColorDodge
                    "Add" -> BlendMode.Plus
                    "Overlay" -> BlendMode.Overlay
                    "Multiply" -> BlendMode.Multiply
                    "Lighten" -> BlendMode.Lighten
                    "Darken" -> BlendMode.Darken
                    else -> BlendMode.SrcOver
                }
                drawCircle(Color(0xFF22D3EE), radius = size.width * 0.29f, center = Offset(size.width * 0.62f, size.height * 0.60f), blendMode = mode)
                // The selection outline is drawn last with the default blend, so it sits on top of
                // the preview.
                if (on) drawRoundRect(
                    c.accent,
                    cornerRadius = CornerRadius(8.dp.toPx()),
                    style = Stroke(width = 3.dp.toPx())
                )
            }
        }
    }
}

/** Art button with an optional value printed directly beneath it. */
@Composable
fun ArtValueChoice(
    key: String,
    label: String,
    value: String?,
    on: Boolean = false,
    action: () -> Unit,
) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        ArtButton(contextIcon(key), label, action, selected = on)
        // When the value is null, no caption is added and the column is only as tall as the
        // button.
        if (value != null) {
            UiText(value, style = MaterialTheme.typography.labelSmall, color = Ink.tokens.textDim)
        }
    }
}
