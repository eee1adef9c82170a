package app.altatra.brand

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import app.altatra.designsystem.InkColors

/** The brand backdrop: the wave gradient filling whatever holds it. */
@Composable
fun InkBackdrop(modifier: Modifier = Modifier) {
    // The caller's modifier comes first, so a size it sets still bounds the fill.
    Box(modifier.fillMaxSize().background(InkColors.Wave))
}
