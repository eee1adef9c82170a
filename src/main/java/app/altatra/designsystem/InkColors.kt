package app.altatra.designsystem

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/**
 * Brand gradient palette — fixed colors, not tied to a canvas theme.
 */
object InkColors {
    /**
     * Fixed ARGB values, all fully opaque. Wave and waveHorizontal are built once from these and
     * never follow the canvas theme.
     */
    val indigo = Color(0xFF1A1442)
    val violet = Color(0xFF8B5CFF)
    val pink = Color(0xFFFF4FB8)
    val cyan = Color(0xFF3EDCF2)
    val Paper = Color(0xFFFFFFFF)

    /** The primary wave gradient (violet -> pink -> cyan). */
    val Wave: Brush = Brush.linearGradient(listOf(violet, pink, cyan))

    /** The secondary horizontal gradient, ending in pink. */
    val waveHorizontal: Brush =
        Brush.horizontalGradient(listOf(Color(0xFF7C5CFF), Color(0xFFB45CFF), pink))
}
