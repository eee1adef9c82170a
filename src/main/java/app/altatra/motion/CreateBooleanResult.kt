package app.altatra.motion

import androidx.compose.runtime.MutableState
import app.altatra.engine.MotionObject
import app.altatra.engine.MotionScene

// Builds the boolean result for the panel's current selection and operation
// from a scene snapshot.
internal fun createBooleanResult(
    snapshot: MotionScene,
    frame: Long,
    aIdState: MutableState<Long>,
    bIdState: MutableState<Long?>,
    operationState: MutableState<BooleanOperation>
): MotionObject = MotionBoolean.create(snapshot, aIdState.value, bIdState.value!!, operationState.value, frame)
