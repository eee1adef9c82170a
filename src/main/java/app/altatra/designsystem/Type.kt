package app.altatra.designsystem

import androidx.compose.material3.Typography
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily

/** The app's text font and the script font of the text tool. */
val Outfit = FontFamily(Font(R.font.outfit))
/**
 * Only the text tool uses this; interface text uses Outfit.
 */
val Pacifico = FontFamily(Font(R.font.pacifico))

/** Material's type scale, used by [AltatraTheme]. */
val inkTypography = Typography()
