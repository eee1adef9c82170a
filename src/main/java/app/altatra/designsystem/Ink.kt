package app.altatra.designsystem

import androidx.compose.runtime.Composable

/** Access to the active canvas tokens from any AltaTra composable. Mirrors `MaterialTheme.colorScheme.x`. */
object Ink {
    /**
     * Reads LocalInk at the call site, so callers recompose when the provided tokens change.
     */
    val tokens: InkTokens
        @Composable get() = LocalInk.current
}
