// Stand-in for androidx.ink.storage (Jetpack Ink), which no registry here serves: writes a stroke's
// inputs to a stream and reads them back, every field of every input.
package androidx.ink.storage

import androidx.ink.brush.InputToolType
import androidx.ink.strokes.MutableStrokeInputBatch
import androidx.ink.strokes.StrokeInput
import androidx.ink.strokes.StrokeInputBatch
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

private const val MAGIC = 0x494E4B31 // "INK1"

fun StrokeInputBatch.encode(output: OutputStream) {
    val out = DataOutputStream(output)
    // This byte layout is the stub's own. Jetpack Ink writes a gzip-compressed protocol buffer, so
    // encoded data is not interchangeable between the two.
    out.writeInt(MAGIC)
    out.writeInt(size)
    val input = StrokeInput()
    for (i in 0 until size) {
        populate(i, input)
        out.writeByte(input.toolType.ordinal)
        out.writeFloat(input.x)
        out.writeFloat(input.y)
        out.writeLong(input.elapsedTimeMillis)
        out.writeFloat(input.strokeUnitLengthCm)
        out.writeFloat(input.pressure)
        out.writeFloat(input.tiltRadians)
        out.writeFloat(input.orientationRadians)
    }
    out.flush()
}

/** Reads what [encode] wrote; throws [IOException] on anything else or a short stream. */
fun StrokeInputBatch.Companion.decode(input: InputStream): StrokeInputBatch {
    val data = DataInputStream(input)
    if (data.readInt() != MAGIC) throw IOException("not an encoded stroke input batch")
    val batch = MutableStrokeInputBatch()
    repeat(data.readInt()) {
        val type = InputToolType.entries.getOrNull(data.readByte().toInt()) ?: throw IOException("bad tool type")
        batch.add(
            type, data.readFloat(), data.readFloat(), data.readLong(),
            data.readFloat(), data.readFloat(), data.readFloat(), data.readFloat(),
        )
    }
    return batch
}
