/*
 * Turns each pointer gesture on the canvas into calls on the CanvasViewModel. On the first down it
 * picks a Mode from the pointer type and the tool, checks that the point is on the page, and
 * starts that mode's work. It then loops over pointer events until the tracked pointers lift,
 * feeding moves to the mode or, once two pointers are down, transforming the viewport or the
 * selection. After the lift it finishes or commits the mode, and a short, still two- or
 * three-pointer tap undoes or redoes. vm.stroking and vm.snapArmed are shared flags set here, and
 * the finally block clears stroking and cancels any effect stroke on every exit.
 */
package app.altatra.canvas

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateCentroid
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateRotation
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.ink.brush.InputToolType
import app.altatra.doc.PaintMode

/** One continuous gesture over the viewport, routed by the active tool and the pointer type:
 *  a single pointer works with the tool, two or more pointers pan, zoom and rotate.
 *  A quick two-finger tap undoes, three redoes. Holding still mid-stroke arms snapping. */
fun Modifier.canvasGestures(vm: CanvasViewModel): Modifier = pointerInput(vm) {
    // Each pass of this block covers one gesture, from the first down until the tracked pointers
    // are released.
    awaitEachGesture {
        var pannable = false // set when the down is left to the ink layer
        try {
            // The Initial pass lets this handler see the down before child handlers do, and
            // requireUnconsumed = false starts a gesture even when the down was already consumed.
            val first = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
            val downPt = ScreenPoint(first.position.x, first.position.y)
            // The pointer type picks the role first: with stylus mode on a finger pans,
            // the eraser end erases; otherwise the active tool decides.
            val picked = when {
                vm.stylusMode && first.type == PointerType.Touch -> Mode.Pan
                // The eraser end follows the same rule as the Eraser tool below: a soft eraser or
                // pixel paint mode rubs pixels, otherwise whole strokes are erased.
                first.type == PointerType.Eraser -> if (vm.softEraser || vm.paintMode == PaintMode.Pixel) Mode.Pixel else Mode.Erase
                else -> when (vm.tool) {
                // A brush with an effect draws an effect stroke here only while playFrame is null;
                // otherwise the mode is Ink.
                Tool.Brush -> if (vm.brushSpec.effect != null && vm.playFrame == null) Mode.Effect else Mode.Ink
                Tool.Eraser -> if (vm.softEraser || vm.paintMode == PaintMode.Pixel) Mode.Pixel else Mode.Erase
                Tool.Smudge, Tool.Blur -> Mode.Pixel
                // A lasso down inside the current selection drags the selection instead of
                // starting a new lasso.
                Tool.Lasso -> if (vm.isInSelection(downPt)) Mode.MoveSelection else Mode.Lasso
                Tool.Eyedropper -> Mode.Pick
                Tool.Fill -> Mode.Fill
                Tool.Shape -> Mode.Shape
                Tool.Text -> Mode.Text
                }
            }

            // Pan and the lasso may start anywhere; every other mode needs the page
            // (painting modes ask whether a stroke may start), else it becomes Outside.
            val mode = if (picked !in setOf(Mode.Pan, Mode.Lasso, Mode.MoveSelection)) {
                val onPage = if (picked != Mode.Ink && picked != Mode.Effect) {
                    vm.isOnPage(downPt.x, downPt.y)
                } else {
                    vm.canStartPaint(downPt.x, downPt.y)
                }
                if (onPage) picked else Mode.Outside
            } else {
                picked
            }

            // strokes recognised on lift in vector mode never arm the hold snap
            val recognize = vm.recognizeOnLift && vm.paintMode == PaintMode.Vector
            val paintSensitive = mode == Mode.Ink || mode == Mode.Effect

            when (mode) {
                // When inkGestureStarted returns false, the down is consumed and the gesture ends
                // at once; when it returns true, the loop continues without consuming the down.
                Mode.Ink -> if (!vm.inkGestureStarted()) {
                    first.consume()
                    pannable = true
                    return@awaitEachGesture
                }
                // The Compose pointer type is mapped to the ink tool type, with the down's
                // pressure as the first sample.
                Mode.Effect -> vm.beginEffectStroke(
                    downPt.x,
                    downPt.y,
                    when (first.type) {
                        PointerType.Stylus -> InputToolType.STYLUS
                        PointerType.Mouse -> InputToolType.MOUSE
                        else -> InputToolType.TOUCH
                    },
                    first.pressure,
                )
                Mode.Fill, Mode.Shape, Mode.Text -> Unit // commit on release
                Mode.Pick -> vm.pickAt(downPt.x, downPt.y)
                Mode.Erase -> {
                    vm.beginWholeErase() // swipe erasing removes whole strokes
                    vm.eraseAt(downPt.x, downPt.y)
                }
                Mode.Lasso -> vm.lassoStart(downPt)
                Mode.Pixel -> vm.pixelBegin(downPt, first.type == PointerType.Eraser)
                else -> {}
            }
            // An Ink down stays unconsumed so handlers after this one still receive it.
            if (mode != Mode.Ink) first.consume()
            // Only the live modes (Ink, Effect, Erase and Pixel) raise vm.stroking for the length
            // of the gesture.
            val live = paintSensitive || mode == Mode.Erase || mode == Mode.Pixel
            if (live) vm.stroking = true
            val downTime = first.uptimeMillis
            var maxPointers = 1
            var panning = false
            var travel = 0f
            // The hold anchor is where the pointer last came to rest, and its time is when it got
            // there.
            var holdAnchor = first.position
            var holdAnchorTime = first.uptimeMillis
            // previous erase point, starting at the down point
            var erasePrev = downPt
            vm.snapArmed = false

            do {
                val event: PointerEvent
                // After a paint stroke has travelled past SNAP_MIN_TRAVEL, the wait for the next
                // event is capped at HOLD_MS; a timeout means the pointer held still, so snap arms
                // and the loop then waits without a limit.
                if (paintSensitive && !recognize && !vm.snapArmed && !panning && travel > SNAP_MIN_TRAVEL) {
                    val next = withTimeoutOrNull(HOLD_MS) {
                        awaitPointerEvent(PointerEventPass.Initial)
                    }
                    if (next == null) {
                        vm.snapArmed = true
                        event = awaitPointerEvent(PointerEventPass.Initial)
                    } else {
                        event = next
                    }
                } else {
                    event = awaitPointerEvent(PointerEventPass.Initial)
                }
                // Snap also arms when events keep coming but the pointer stays near the anchor:
                // after 80 px of travel, 5 px of jitter for 600 ms arms it, while a 12 px drift
                // moves the anchor and disarms it.
                if (paintSensitive && !panning) {
                    val moving = event.changes
                        .firstOrNull { it.pressed && (mode != Mode.Effect || it.id == first.id) }
                    if (moving != null) {
                        travel += moving.positionChange().getDistance()
                        if (recognize) {
                            vm.snapArmed = false
                        } else {
                            val drift = (moving.position - holdAnchor).getDistance()
                            if (drift > HOLD_SLOP) {
                                holdAnchor = moving.position
                                holdAnchorTime = moving.uptimeMillis
                                vm.snapArmed = false
                            } else if (travel > SNAP_MIN_TRAVEL && moving.uptimeMillis - holdAnchorTime > HOLD_MS) {
                                vm.snapArmed = true
                            }
                        }
                    }
                }
                // With a stylus or eraser, every other pointer is consumed and left out of the
                // pressed list, so a second contact cannot start a pan.
                if (first.type == PointerType.Stylus || first.type == PointerType.Eraser) {
                    event.changes.forEach { if (it.id != first.id) it.consume() }
                }
                val pressed = event.changes.filter { it.pressed && (first.type != PointerType.Stylus && first.type != PointerType.Eraser || it.id == first.id) }
                maxPointers = maxOf(maxPointers, pressed.size)
                // Two or more pressed pointers switch the gesture to panning for the rest of its
                // life; single drags are cancelled only on the first switch.
                if (pressed.size >= 2) {
                    if (!panning) vm.cancelSingleDrags()
                    panning = true
                    vm.stroking = false
                    val pan = event.calculatePan()
                    travel += pan.getDistance()
                    val zoom = event.calculateZoom()
                    // calculateRotation gives degrees, and the view model takes radians.
                    val rotation = (event.calculateRotation() * Math.PI / 180.0).toFloat()
                    val cx = event.calculateCentroid(useCurrent = true)
                    // An unspecified centroid skips the transform for this event.
                    if (cx != Offset.Unspecified) {
                        // With the lasso tool and a non-empty selection, two fingers move the
                        // selection instead of the viewport.
                        if (vm.tool == Tool.Lasso && vm.selection.isNotEmpty()) {
                            vm.transformSelection(pan.x, pan.y, zoom, rotation, ScreenPoint(cx.x, cx.y))
                        } else {
                            vm.transform(pan.x, pan.y, zoom, rotation, cx.x, cx.y)
                        }
                    }
                    event.changes.forEach { it.consume() }
                } else if (panning) {
                    // bridge from two fingers back to one must not become a stroke seed
                    event.changes.forEach { it.consume() }
                } else if (mode != Mode.Ink) {
                    // Only the first pointer drives the single-pointer modes.
                    val change = event.changes.firstOrNull { it.id == first.id }
                    if (change != null) {
                        val delta = change.positionChange()
                        // Effect travel is skipped here because it was already counted in the snap
                        // tracking above.
                        if (mode != Mode.Effect) travel += delta.getDistance()
                        val point = ScreenPoint(change.position.x, change.position.y)
                        // A change already consumed by another handler cancels the effect stroke.
                        if (mode == Mode.Effect && !change.isConsumed) {
                            // Historical samples fill in the positions between frames; each one
                            // takes the current change's pressure.
                            for (h in change.historical) {
                                vm.appendEffectStroke(
                                    h.position.x,
                                    h.position.y,
                                    h.uptimeMillis - downTime,
                                    change.pressure,
                                )
                            }
                            vm.appendEffectStroke(point.x, point.y, change.uptimeMillis - downTime, change.pressure)
                        } else if (mode == Mode.Effect && change.isConsumed) {
                            vm.cancelEffectStroke()
                        }
                        if (mode == Mode.Lasso) {
                            for (h in change.historical) vm.lassoAdd(ScreenPoint(h.position.x, h.position.y))
                            vm.lassoAdd(point)
                        }
                        if (mode == Mode.Erase) {
                            // historical samples too, or a fast swipe skips strokes
                            for (h in change.historical) {
                                val sample = ScreenPoint(h.position.x, h.position.y)
                                vm.eraseSegment(erasePrev, sample)
                                erasePrev = sample
                            }
                            vm.eraseSegment(erasePrev, point)
                            erasePrev = point
                        }
                        if (change.pressed) when (mode) {
                            Mode.Pick -> vm.pickAt(point.x, point.y)
                            Mode.Pixel -> vm.pixelMove(point)
                            Mode.MoveSelection -> vm.moveSelection(delta.x, delta.y)
                            // a one-pointer drag pans the viewport
                            Mode.Pan -> vm.transform(delta.x, delta.y, 1f, 0f, 0f, 0f)
                            Mode.Shape -> vm.shapeDrag(downPt, point)
                            else -> {}
                        }
                    }
                    event.changes.forEach { it.consume() }
                }
                // A stylus or eraser gesture ends when that pointer lifts, even if other pointers
                // are still down.
                val anyPressed = if (first.type == PointerType.Stylus || first.type == PointerType.Eraser) event.changes.any { it.id == first.id && it.pressed } else event.changes.any { it.pressed }
            } while (anyPressed)
            vm.stroking = false

            // If the last event has no changes, the up time falls back to the down time, which
            // gives a tap duration of zero.
            val lifted = currentEvent.changes.firstOrNull()
            val upTime = lifted?.uptimeMillis ?: downTime
            // For example, 200 ms with 10 px of travel is a quick tap, while 350 ms or 50 px is
            // not.
            val quickTap = upTime - downTime < TAP_TIMEOUT_MS && travel < TAP_SLOP_PX
            // A gesture that panned skips finishing erase, ink, effect, lasso, shape, fill and
            // text, but Pixel always ends.
            if (mode == Mode.Erase && !panning) vm.finishWholeErase()
            if (mode == Mode.Pixel) vm.pixelEnd()
            if (mode == Mode.Ink && !panning) vm.inkGestureEnded()
            if (mode == Mode.Effect && !panning) vm.finishEffectStroke()
            if (!panning) {
                when (mode) {
                    Mode.Lasso -> vm.lassoFinish()
                    Mode.Shape -> vm.commitShape()
                    // Fill and Text act at the down point only if the total travel stayed below
                    // TAP_SLOP_PX.
                    Mode.Fill -> if (travel < TAP_SLOP_PX) vm.fillAt(downPt.x, downPt.y)
                    Mode.Text -> if (travel < TAP_SLOP_PX) vm.requestText(downPt.x, downPt.y)
                    else -> {}
                }
            }
            // Travel includes the pan distance, so a two- or three-finger tap counts only if the
            // fingers barely moved; two pointers undo and three redo.
            if (quickTap) when (maxPointers) { 2 -> vm.undo(); 3 -> vm.redo() }
        } catch (e: Throwable) {
            // On any throw, including cancellation, single drags are cancelled unless pannable is
            // set, and the exception is rethrown so it keeps propagating.
            if (!pannable) vm.cancelSingleDrags()
            throw e
        } finally {
            // This runs on every exit, including the early Ink return, so no effect stroke or
            // stroking flag outlives the gesture.
            vm.cancelEffectStroke()
            vm.stroking = false
        }
    }
}

/**
 * HOLD_MS is used both as the wait timeout and as the hold time that arms snap.
 */
private const val HOLD_MS = 500L
private const val HOLD_SLOP = 10f // px — jitter while holding still is not movement
/**
 * This is the path length in px that a stroke must cover before a hold can arm snap.
 */
private const val SNAP_MIN_TRAVEL = 60f
/**
 * The travel limit in px for a quick tap and for committing Fill and Text.
 */
private const val TAP_SLOP_PX = 40f
/**
 * The longest down-to-up time in ms for a tap that undoes or redoes.
 */
private const val TAP_TIMEOUT_MS = 300L
