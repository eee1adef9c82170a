/*
 * Shows two toggle actions that switch the view model between design and record modes (the autoKey
 * flag), plus a caption for the current mode. Either click also stops playback.
 */
package app.altatra.motion

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.altatra.designsystem.Ink
import app.altatra.designsystem.QuietAction
import app.altatra.designsystem.UiText
import app.altatra.designsystem.contextIcon

@Composable
fun MotionRecordControl(
    vm: MotionViewModel,
    enabled: Boolean,
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Each click sets playing to false before changing autoKey, so switching modes always
        // stops playback; selection comes from autoKey, so only one action appears selected.
        QuietAction(
            icon = contextIcon("MotionDesign"),
            label = "Design",
            onClick = {
                vm.playing = false
                vm.autoKey = false
            },
            selected = !vm.autoKey,
            enabled = enabled,
        )
        QuietAction(
            icon = contextIcon("MotionRecord"),
            label = "Record",
            onClick = {
                vm.playing = false
                vm.autoKey = true
            },
            selected = vm.autoKey,
            enabled = enabled,
        )
    }
    // This caption is a sibling of the Row, so the caller's layout decides where it sits.
    UiText(
        text = if (vm.autoKey) "Record · changes create a key at this time" else "Design · edit the whole animation",
        color = if (vm.autoKey) Ink.tokens.accent else Ink.tokens.textDim,
        fontSize = 11.sp,
    )
}
