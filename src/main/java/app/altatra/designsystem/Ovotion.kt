/*
 * Design tokens for notices and a two-style pill button, both read from the current theme's Ink
 * tokens. The text colours are composable getters that read the theme on each access, while the
 * success colour and the icons are fixed.
 */
package app.altatra.designsystem

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.ContentCopy
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Width of thin outlines. */
val Hairline: Dp = 1.dp

/** Colours and icons of notices; the text colours follow the current theme. */
object Ovotion {
    /**
     * Read at every access, so a theme change recolours notice text.
     */
    val ColorTextMain: Color @Composable get() = Ink.tokens.text
    val ColorTextMuted: Color @Composable get() = Ink.tokens.textDim
    /**
     * The same green under every theme.
     */
    val ColorSuccess = Color(0xFF2FB36B)
    val IconCheck: ImageVector get() = Icons.Rounded.Check
    val IconCopy: ImageVector get() = Icons.Rounded.ContentCopy
}

enum class OvoButtonVariant { Primary, Muted }

/** Pill button: [OvoButtonVariant.Primary] is filled with the accent, Muted with the panel. */
@Composable
fun OvoButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    variant: OvoButtonVariant = OvoButtonVariant.Primary,
    content: @Composable RowScope.() -> Unit,
) {
    val t = Ink.tokens
    // Primary fills with the accent colour and onAccent content; Muted uses the strong panel and
    // the text colour.
    val colors = if (variant == OvoButtonVariant.Primary) {
        ButtonDefaults.buttonColors(containerColor = t.accent, contentColor = t.onAccent)
    } else {
        ButtonDefaults.buttonColors(containerColor = t.panelStrong, contentColor = t.text)
    }
    Button(onClick = onClick, modifier = modifier, colors = colors, content = content)
}
