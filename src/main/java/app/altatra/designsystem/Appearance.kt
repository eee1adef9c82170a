/*
 * Bundles the current theme and language with callbacks to change each.
 */
package app.altatra.designsystem

data class Appearance(
    val theme: InkTheme,
    val language: AppLanguage,
    val chooseTheme: (InkTheme) -> Unit,
    val chooseLanguage: (AppLanguage) -> Unit
)
