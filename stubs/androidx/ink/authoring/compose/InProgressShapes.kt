// Stand-in for androidx.ink.authoring.compose.InProgressShapes (Jetpack Ink), which no registry
// here serves: a composable that turns one pointer's drag into a stroke, shows it while it is
// drawn and hands it on when the pointer lifts.
package androidx.ink.authoring.compose

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Matrix
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.setFrom
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.ink.authoring.InkShapeWorkflow
import androidx.ink.brush.Brush
import androidx.ink.brush.InputToolType
import androidx.ink.strokes.InProgressStroke
import androidx.ink.strokes.Stroke

/**
 * Draws with [nextBrush] (asked at each pointer down; null draws nothing). A down another handler
 * consumed is left alone, and a stroke whose pointer gets consumed on the way is dropped.
 * Pointer positions are mapped to stroke space by [pointerEventToWorldTransform]; nothing is shown
 * inside [surfaceClipPath].
 */
@Composable
fun InProgressShapes(
    workflow: InkShapeWorkflow,
    brush: Brush?,
    nextBrush: () -> Brush? = { brush },
    pointerEventToWorldTransform: Matrix,
    surfaceClipPath: Path? = null,
    onStrokesFinished: (List<Stroke>) -> Unit,
) {
    val renderer = remember(workflow) { workflow.rendererFactory() }
    val toWorld by rememberUpdatedState(pointerEventToWorldTransform)
    val brushFor by rememberUpdatedState(nextBrush)
    val finished by rememberUpdatedState(onStrokesFinished)
    var live by remember { mutableStateOf<InProgressStroke?>(null) }
    var added by remember { mutableIntStateOf(0) }
    Canvas(
        Modifier.fillMaxSize().pointerInput(workflow) {
            awaitEachGesture {
                val down = awaitFirstDown()
                val stroke = InProgressStroke(brushFor() ?: return@awaitEachGesture)
                val tool = when (down.type) {
                    PointerType.Stylus -> InputToolType.STYLUS
                    PointerType.Mouse -> InputToolType.MOUSE
                    else -> InputToolType.TOUCH
                }
                fun add(change: PointerInputChange) {
                    val p = toWorld.map(change.position)
                    stroke.inputs.add(tool, p.x, p.y, change.uptimeMillis - down.uptimeMillis, pressure = change.pressure)
                    added++
                }
                add(down)
                live = stroke
                try {
                    while (true) {
                        val change = awaitPointerEvent().changes.firstOrNull { it.id == down.id } ?: return@awaitEachGesture
                        if (change.isConsumed) return@awaitEachGesture
                        for (h in change.historical) {
                            val p = toWorld.map(h.position)
                            stroke.inputs.add(tool, p.x, p.y, h.uptimeMillis - down.uptimeMillis, pressure = change.pressure)
                        }
                        add(change)
                        if (!change.pressed) break
                    }
                } finally {
                    live = null
                }
                finished(listOf(stroke.toImmutable()))
            }
        },
    ) {
        added // read so that each new input redraws
        val stroke = live ?: return@Canvas
        val worldToScreen = android.graphics.Matrix().apply { setFrom(toWorld); invert(this) }
        val draw: DrawScope.() -> Unit = {
            drawIntoCanvas { canvas ->
                val native = canvas.nativeCanvas
                native.save()
                native.concat(worldToScreen)
                renderer.draw(native, stroke, worldToScreen)
                native.restore()
            }
        }
        if (surfaceClipPath != null) clipPath(surfaceClipPath, ClipOp.Difference, draw) else draw()
    }
}
