/*
 * Renders one list row for the motion object at a given index. Tapping the row reports that object
 * and closes the list by setting openState to false. A check mark marks the object whose id equals
 * selectedId.
 */
package app.altatra.motion

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.altatra.designsystem.InkTokens
import app.altatra.designsystem.UiText
import app.altatra.engine.MotionObject

internal class MotionReferenceItemContent(
    private val items: List<MotionObject>,
    private val onSelect: (MotionObject) -> Unit,
    private val openState: MutableState<Boolean>,
    private val tokens: InkTokens,
    private val selectedId: Long?,
) {
    @Composable
    operator fun invoke(index: Int) {
        // Throws IndexOutOfBoundsException when the index falls outside items.
        val obj = items[index]
        Row(
            Modifier.fillMaxWidth().heightIn(min = 48.dp)
                .clickable { onSelect(obj); openState.value = false }
                .padding(12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // weight(1f) gives the name the remaining width, which keeps the check mark at the
            // row's end.
            UiText(obj.name, Modifier.weight(1f), color = tokens.text)
            if (obj.id == selectedId) UiText("✓", color = tokens.accent)
        }
    }
}
