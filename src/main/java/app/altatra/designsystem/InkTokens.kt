package app.altatra.designsystem

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/**
 * App-wide color tokens that vary by [InkTheme]. The brand colors in [InkColors] stay fixed.
 */
data class InkTokens(
    val isDark: Boolean,
    /** Full-screen backdrop brush. */
    val background: Brush,
    /** Raw backdrop color. */
    val backgroundSolid: Color,
    val panel: Color,
    val panelBorder: Color,
    val panelStrong: Color,
    val text: Color,
    val textDim: Color,
    val accent: Color,
    val accentSoft: Color,
    val canvasShadow: Color,
) {
    /** Foreground drawn ON the accent: the backdrop color on dark themes, white on light ones. */
    val onAccent: Color get() = if (isDark) backgroundSolid else Color.White
}
