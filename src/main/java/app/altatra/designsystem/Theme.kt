/*
 * Four fixed palettes of InkTokens are defined here, and tokensFor maps each InkTheme value to one
 * of them. AltatraTheme looks up the tokens for the chosen theme and uses their isDark flag to
 * pick the dark or light Material 3 builder. It fills the primary, background, surface and text
 * slots from the tokens, and takes secondary and tertiary from InkColors. It then provides the
 * tokens through LocalInk before applying MaterialTheme with inkTypography. Content below can read
 * both the Material color scheme and token-only values such as gradients, panel borders or canvas
 * shadows.
 */
package app.altatra.designsystem

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/**
 * Dark default palette whose gradient has the same color at both stops, so it draws as a flat fill
 * equal to backgroundSolid.
 */
val StudioTokens = InkTokens(
    isDark = true,
    background = Brush.verticalGradient(listOf(Color(0xFF191B22), Color(0xFF191B22))),
    backgroundSolid = Color(0xFF191B22),
    panel = Color(0xFF242630),
    panelStrong = Color(0xFF41434F),
    panelBorder = Color(0xFF242630),
    text = Color(0xFFF3F0FF),
    textDim = Color(0xFFB2B4C1),
    accent = InkColors.violet,
    accentSoft = Color(0x408B5CFF),
    canvasShadow = Color(0x99000000),
)

/**
 * Light palette where panel is slightly translucent (alpha F2) and canvasShadow is the accent's
 * RGB at alpha 0x33 rather than black.
 */
val LightTokens = InkTokens(
    isDark = false,
    background = Brush.verticalGradient(listOf(Color(0xFFF2F1EF), Color(0xFFF2F1EF))),
    backgroundSolid = Color(0xFFF2F1EF),
    panel = Color(0xF2FFFFFF),
    panelStrong = Color(0x1F5B3FD9),
    panelBorder = Color(0xFFFFFFFF),
    text = Color(0xFF1E1846),
    textDim = Color(0xFF65636F),
    accent = Color(0xFF7C4DFF),
    accentSoft = Color(0x267C4DFF),
    canvasShadow = Color(0x337C4DFF),
)

/**
 * Copying Studio keeps isDark true and inherits Studio's translucent black canvasShadow, since
 * only the listed fields are replaced.
 */
val MidnightTokens = StudioTokens.copy(
    background = Brush.verticalGradient(listOf(Color(0xFF071A21), Color(0xFF102D37))),
    backgroundSolid = Color(0xFF071A21),
    panel = Color(0xEE102D37),
    panelStrong = Color(0xFF386372),
    panelBorder = Color(0xFF143641),
    text = Color(0xFFE8FAFF),
    textDim = Color(0xFFA3C6D0),
    accent = Color(0xFF6BE3D0),
    accentSoft = Color(0x336BE3D0),
)

/**
 * Built from Light, so restating isDark = false keeps it on the light Material builder.
 */
val AtelierTokens = LightTokens.copy(
    isDark = false,
    background = Brush.verticalGradient(listOf(Color(0xFFFFF8EA), Color(0xFFF0E5D2))),
    backgroundSolid = Color(0xFFFFF8EA),
    panel = Color(0xF2FFFBF2),
    panelStrong = Color(0xFFCCB99D),
    panelBorder = Color(0xFFFFFBF2),
    text = Color(0xFF382B23),
    textDim = Color(0xFF74604F),
    accent = Color(0xFF984A2D),
    accentSoft = Color(0x26984A2D),
    canvasShadow = Color(0x335F4229),
)

/**
 * The when has no else branch, so every InkTheme value needs a branch here or the expression fails
 * to compile.
 */
fun tokensFor(theme: InkTheme): InkTokens = when (theme) {
    InkTheme.Studio -> StudioTokens
    InkTheme.Light -> LightTokens
    InkTheme.Midnight -> MidnightTokens
    InkTheme.Atelier -> AtelierTokens
}

/**
 * A static local recomposes the whole provided subtree when its value changes, and readers with no
 * AltatraTheme above them get StudioTokens.
 */
val LocalInk: ProvidableCompositionLocal<InkTokens> = staticCompositionLocalOf { StudioTokens }

@Composable
fun AltatraTheme(theme: InkTheme = InkTheme.Studio, content: @Composable () -> Unit) {
    val tokens = tokensFor(theme)
    // Material surface maps to panelStrong, not panel, and only the dark branch sets
    // surfaceVariant, so light themes keep Material's default for it.
    val scheme: ColorScheme = if (tokens.isDark) {
        darkColorScheme(
            primary = tokens.accent,
            onPrimary = tokens.onAccent,
            secondary = InkColors.pink,
            tertiary = InkColors.cyan,
            background = tokens.backgroundSolid,
            surface = tokens.panelStrong,
            surfaceVariant = tokens.panelStrong,
            onBackground = tokens.text,
            onSurface = tokens.text,
        )
    } else {
        lightColorScheme(
            primary = tokens.accent,
            onPrimary = tokens.onAccent,
            secondary = InkColors.pink,
            tertiary = InkColors.cyan,
            background = tokens.backgroundSolid,
            surface = tokens.panelStrong,
            onBackground = tokens.text,
            onSurface = tokens.text,
        )
    }
    // Wrapping MaterialTheme inside the provider lets content read LocalInk and
    // MaterialTheme.colorScheme from the same token set.
    CompositionLocalProvider(LocalInk provides tokens) {
        MaterialTheme(colorScheme = scheme, typography = inkTypography, content = content)
    }
}
