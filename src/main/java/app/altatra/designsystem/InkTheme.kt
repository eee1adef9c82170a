package app.altatra.designsystem

/**
 * Canvas themes. The brand colors in [InkColors] stay the same in every theme.
 */
enum class InkTheme { Studio, Light, Midnight, Atelier }
