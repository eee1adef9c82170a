/*
 * Draws one row of a lazy grid of motion scenes, picked by index from a fixed list. Tapping the
 * row runs an open action built from the view model and that scene. The row shows the scene's
 * title beside its object count.
 */
package app.altatra.motion

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.altatra.designsystem.InkTokens
import app.altatra.designsystem.UiText
import app.altatra.engine.MotionScene

internal class MotionSceneItem(
    private val items: List<MotionScene>,
    private val vm: MotionViewModel,
    private val tokens: InkTokens,
) {
    @Composable
    operator fun invoke(
        scope: LazyGridItemScope,
        index: Int,
    ) {
        // The index comes from the grid and must lie within items, or this lookup throws.
        val item = items[index]
        Row(
            Modifier
                .fillMaxWidth()
                .clickable(onClick = MotionSceneOpenAction(vm, item))
                .padding(16.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Weight 1f gives the title whatever width the count leaves, which pushes the count to
            // the row's end.
            UiText(
                item.title,
                Modifier.weight(1f),
                tokens.text,
            )
            UiText(
                item.objects.size.toString(),
                color = tokens.textDim,
            )
        }
    }
}
