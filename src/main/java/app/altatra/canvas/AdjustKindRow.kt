/*
 * Draws one button for the adjustment kind at index i of a lazy list. Its icon name comes from
 * that kind, it shows as selected when the current adjust has that kind, and tapping it starts
 * that kind through the view model.
 */
package app.altatra.canvas

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import app.altatra.designsystem.ArtButton
import app.altatra.designsystem.contextIcon

class AdjustKindRow(private val items: List<AdjustKind>, private val adjust: Adjust?, private val vm: CanvasViewModel) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val k = items[i]
        val sel = adjust?.kind == k
        val icon = contextIcon(
            when (k) {
                AdjustKind.HueSat -> "HueWheel"
                AdjustKind.Blur -> "BlurOn"
                AdjustKind.GradientMap -> "GradientRamp"
                AdjustKind.Contrast -> "ContrastDisc"
            },
        )
        // Keyed on vm and k, so the click action is rebuilt only when either changes.
        val onClick = remember(vm, k) { StartAdjustAction(vm, k) }
        ArtButton(icon = icon, label = k.label, onClick = onClick, selected = sel)
    }
}
