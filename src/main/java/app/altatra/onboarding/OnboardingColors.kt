package app.altatra.onboarding

import androidx.compose.ui.graphics.Color
import app.altatra.designsystem.InkColors

/** Onboarding's fixed colours on its white page, beside the brand colours. */
val InkColors.GreyDark: Color get() = Color(0xFF5B5675)
/**
 * Alpha 0x66 is 102 of 255, so the shadow is about 40% opaque.
 */
val InkColors.ShadowBrand: Color get() = Color(0x668B5CFF)
