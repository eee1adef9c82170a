package app.altatra.canvas

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.dp

// Finger-drag over the track "scrubs" time, one whole frame per 28dp
// of travel. playFrame gets nulled at drag start (stopping playback).
// A running drag offset accumulates the raw dx so partial moves carry
// over between events, and a step fires only when that running total
// crosses the threshold.
class SoundSheetDragHandler(
    private val vm: CanvasViewModel,
    private val drag: MutableState<Float>,
    private val startFrame: MutableState<Long>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // The step size is recomputed per event in pixels, so it follows screen density. At
        // density 2.5, 28dp is 70px. A 150px drag fires two forward steps and keeps 10px for the
        // next event. Because the loops use strict comparisons, a total of exactly 70px fires
        // nothing yet.
        detectHorizontalDragGestures(
            onDragStart = {
                drag.value = 0f
                // startFrame remembers where the drag began so a
                // cancelled drag can return to it.
                startFrame.value = vm.currentFrame
                vm.playFrame = null
            },
            onDragEnd = {
                // Completed drag keeps the frame the steps arrived at.
                drag.value = 0f
            },
            onDragCancel = {
                // Cancelled drag goes back to the frame it started on,
                // if that frame still exists.
                drag.value = 0f
                if (vm.frames.contains(startFrame.value)) {
                    // The check matters because frames may have been removed during the drag, and
                    // the start frame would then be gone.
                    vm.selectFrame(startFrame.value)
                }
            },
            onHorizontalDrag = { change, dx ->
                change.consume()
                drag.value += dx
                val step = 28.dp.toPx()
                while (drag.value > step) { vm.stepFrame(+1); drag.value -= step }
                while (drag.value < -step) { vm.stepFrame(-1); drag.value += step }
            },
        )
    }
}
