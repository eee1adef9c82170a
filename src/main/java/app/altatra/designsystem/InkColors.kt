package app.altatra.designsystem

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/**
 * Brand gradient palette — fixed colors, not tied to a canvas theme.
 */
object InkColors {
    /**
     * Fixed ARGB values, all fully opaque. Wave and WaveHorizontal are built once from these and
     * never follow the canvas theme.
     */
    val Indigo = Color(0xFF1A1442)
    val Violet = Color(0xFF8B5CFF)
    val Pink = Color(0xFFFF4FB8)
    val Cyan = Color(0xFF3EDCF2)
    val Paper = Color(0xFFFFFFFF)

    /** The primary wave gradient (violet -> pink -> cyan). */
    val Wave: Brush = Brush.linearGradient(listOf(Violet, Pink, Cyan))

    /** The secondary horizontal gradient, ending in pink. */
    val WaveHorizontal: Brush =
        Brush.horizontalGradient(listOf(Color(0xFF7C5CFF), Color(0xFFB45CFF), Pink))
}
