// Stand-in for androidx.ink.strokes StrokeInput, StrokeInputBatch and MutableStrokeInputBatch
// (Jetpack Ink), which no registry here serves: the raw samples of a stroke, in order.
package androidx.ink.strokes

import androidx.ink.brush.InputToolType

/** One input sample; a reusable holder that [StrokeInputBatch.populate] overwrites. */
class StrokeInput {
    var x = 0f; private set
    var y = 0f; private set
    var elapsedTimeMillis = 0L; private set
    var toolType = InputToolType.UNKNOWN; private set
    var strokeUnitLengthCm = 0f; private set
    var pressure = 0f; private set
    var tiltRadians = 0f; private set
    var orientationRadians = 0f; private set

    /**
     * Pressure, tilt and orientation left out read as 0 in this stub. In Jetpack Ink they default
     * to values that mean "not reported".
     */
    fun update(
        x: Float,
        y: Float,
        elapsedTimeMillis: Long,
        toolType: InputToolType,
        strokeUnitLengthCm: Float = 0f,
        pressure: Float = 0f,
        tiltRadians: Float = 0f,
        orientationRadians: Float = 0f,
    ) {
        this.x = x
        this.y = y
        this.elapsedTimeMillis = elapsedTimeMillis
        this.toolType = toolType
        this.strokeUnitLengthCm = strokeUnitLengthCm
        this.pressure = pressure
        this.tiltRadians = tiltRadians
        this.orientationRadians = orientationRadians
    }

    internal fun copyFrom(s: StrokeInput) =
        update(s.x, s.y, s.elapsedTimeMillis, s.toolType, s.strokeUnitLengthCm, s.pressure, s.tiltRadians, s.orientationRadians)
}

/** A read-only sequence of inputs. */
open class StrokeInputBatch internal constructor(internal val inputs: MutableList<StrokeInput>) {
    val size: Int get() = inputs.size

    /** Copies input [index] into [out] and returns it. */
    fun populate(index: Int, out: StrokeInput): StrokeInput = out.also { it.copyFrom(inputs[index]) }

    companion object
}

class MutableStrokeInputBatch : StrokeInputBatch(ArrayList()) {
    /** Appends a copy of [input]. */
    fun add(input: StrokeInput): MutableStrokeInputBatch = apply { inputs += StrokeInput().also { it.copyFrom(input) } }

    /**
     * Inputs are appended unchecked here. Jetpack Ink rejects an input whose tool type or time
     * order does not fit the batch.
     */
    fun add(
        type: InputToolType,
        x: Float,
        y: Float,
        elapsedTimeMillis: Long,
        strokeUnitLengthCm: Float = 0f,
        pressure: Float = 0f,
        tiltRadians: Float = 0f,
        orientationRadians: Float = 0f,
    ): MutableStrokeInputBatch = apply {
        inputs += StrokeInput().also {
            it.update(x, y, elapsedTimeMillis, type, strokeUnitLengthCm, pressure, tiltRadians, orientationRadians)
        }
    }
}
