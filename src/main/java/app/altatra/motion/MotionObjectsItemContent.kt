/*
 * Renders one row of a lazy list of motion objects, taken from items by index. The row is tinted
 * when the view model's selection equals the object's id, and tapping it selects that id and then
 * calls onSelect. The visibility button sends vm.update a copy of the object with visible flipped.
 * VectorEditing's lock check against the scene drives both the Locked label and whether that
 * button is enabled.
 */
package app.altatra.motion

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.altatra.designsystem.InkTokens
import app.altatra.designsystem.StudioButton
import app.altatra.designsystem.UiText
import app.altatra.designsystem.contextIcon
import app.altatra.engine.MotionObject
import app.altatra.engine.MotionScene
import app.altatra.engine.VectorEditing

class MotionObjectsItemContent(
    private val items: List<MotionObject>,
    private val vm: MotionViewModel,
    private val tokens: InkTokens,
    private val onSelect: () -> Unit,
    private val scene: MotionScene,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The index must lie in 0 until items.size, or this lookup throws.
        val obj = items[index]

        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .background(
                        if (vm.selected == obj.id) tokens.accentSoft else Color.Transparent,
                    ).clickable {
                        vm.select(obj.id)
                        // This runs after vm.select, so a handler that reads vm.selected already
                        // sees this object's id.
                        onSelect()
                    }.padding(vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f).padding(start = 8.dp)) {
                // Child objects (non-null parent) get a "↳ " prefix, and the name is cut after two
                // lines.
                UiText(
                    (if (obj.parent != null) "↳ " else "") + obj.name,
                    fontSize = 12.sp,
                    color = tokens.text,
                    maxLines = 2,
                )
                if (VectorEditing.locked(scene, obj.id)) {
                    UiText("Locked", fontSize = 10.sp, color = tokens.textDim)
                }
            }
            // A click writes back a copy with visible inverted, so a visible object is updated
            // with visible = false; while the object is locked the button is disabled.
            StudioButton(
                contextIcon(if (obj.visible) "Visibility" else "MotionHidden"),
                if (obj.visible) "Hide object" else "Show object",
                onClick = { vm.update(obj.copy(visible = !obj.visible)) },
                enabled = !VectorEditing.locked(scene, obj.id),
            )
        }
    }
}
