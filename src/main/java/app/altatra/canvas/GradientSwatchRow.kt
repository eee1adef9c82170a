/*
 * Draws one gradient swatch in a lazy list. It shows a small horizontal gradient bar from the
 * pair's ARGB colors with the pair's name under it. Tapping the swatch stores its list index as
 * the adjust's gradient through the view model.
 */
package app.altatra.canvas

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.altatra.designsystem.InkColors
import app.altatra.designsystem.InkTokens
import app.altatra.designsystem.UiText
import app.altatra.designsystem.pressable

class GradientSwatchRow(private val items: List<Pair<String, IntArray>>, private val vm: CanvasViewModel, private val adjust: Adjust, private val t: InkTokens) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val (name, cols) = items[i]
        // Keyed on vm and i, so a tap writes the list index, not the name, into adjust.gradient.
        val onClick = remember(vm, i) { SetGradientAction(vm, i) }
        Column(modifier = Modifier.pressable(onClick = onClick), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
            Box(
                modifier = Modifier
                    .size(64.dp, 22.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(Brush.horizontalGradient(cols.map { argb -> Color(argb) }))
                    .border(if (adjust.gradient == i) 3.dp else 0.dp, InkColors.pink, RoundedCornerShape(8.dp)),
            )
            UiText(name, fontSize = 11.sp, color = t.textDim)
        }
    }
}
