package app.altatra.engine

import java.io.OutputStream

/**
 * Writes an animated GIF89a directly to a raw [OutputStream]: a global
 * color table, a NETSCAPE2.0 extension that loops forever, then one frame
 * per [addFrame]. [close] writes the trailer.
 *
 * ## Palette
 *
 * A fixed 6·7·6 = 252-entry cube (6 red, 7 green and 6 blue levels) plus
 * 4 black padding entries so the table is a full 256. A palette index is
 * `r*42 + g*6 + b` for the per-channel level indices.
 *
 * Small ordered (Bayer 4×4) dithering is applied per pixel before the
 * quantization, keyed off the pixel's position, so a smooth gradient
 * between two palette levels reads as a texture instead of a flat band.
 */
class GifWriter(
    private val out: OutputStream,
    private val width: Int,
    private val height: Int,
    private val delayCs: Int,
) : AutoCloseable {

    init {
        out.write("GIF89a".toByteArray())
        writeShort(width)
        writeShort(height)
        out.write(0xF7)   // GCT flag | 8-bit color resolution | 256-entry global table
        out.write(0)      // background color index
        out.write(0)      // pixel aspect ratio
        for (i in 0 until 256) {
            if (i < 252) {
                // Level n of 5 maps to n*255/5, so red levels are 0, 51, 102, 153, 204, 255; green
                // uses 6 steps, giving 0, 42, 85 and so on.
                out.write((i / 42) * 255 / 5)
                out.write(((i / 6) % 7) * 255 / 6)
                out.write((i % 6) * 255 / 5)
            } else {
                out.write(0); out.write(0); out.write(0)
            }
        }
        // NETSCAPE 2.0 application extension → loop forever.
        out.write(0x21); out.write(0xFF); out.write(11); out.write("NETSCAPE2.0".toByteArray())
        out.write(3); out.write(1); out.write(0); out.write(0)
        out.write(0)
    }

    fun addFrame(argb: IntArray, frameDelayCs: Int = delayCs) {
        // The delay is written as an unsigned 16-bit value and must be at least one centisecond.
        require(frameDelayCs in 1..65535)
        val indices = ByteArray(width * height)
        for (y in 0 until height) {
            for (x in 0 until width) {
                val px = argb[y * width + x]
                // Position-based dither offset, then each channel is
                // quantized on its own to the palette cube's levels.
                val d = (BAYER[(y and 3) * 4 + (x and 3)] + 0.5f) / 16f
                val r = quant((px shr 16) and 0xFF, 5, d)
                val g = quant((px shr 8) and 0xFF, 6, d)
                val b = quant(px and 0xFF, 5, d)
                // With r and b in 0..5 and g in 0..6 the index stays within 0..251, so the black
                // padding entries are never produced.
                indices[y * width + x] = (r * 42 + g * 6 + b).toByte()
            }
        }
        // Graphic control extension: delay, no transparency, no disposal method.
        out.write(0x21); out.write(0xF9); out.write(4); out.write(0x00)
        writeShort(frameDelayCs)
        out.write(0); out.write(0)
        out.write(0x2C)
        writeShort(0); writeShort(0); writeShort(width); writeShort(height); out.write(0)
        lzw(indices)
    }

    private fun quant(v: Int, levels: Int, d: Float): Int =
        ((v * levels / 255f + d).toInt()).coerceIn(0, levels)

    /** GIF's variable-width LZW. Emits a clear code up front, caps codes
     * at 12 bits, and resets the dictionary when it fills, which bounds
     * the dictionary (and the encoder's memory) on long color-noisy
     * sources instead of letting them grow without limit. */
    private fun lzw(data: ByteArray) {
        val minCode = 8
        val clear = 1 shl minCode
        val eoi = clear + 1
        out.write(minCode)
        var codeSize = minCode + 1            // 9 bits while the dictionary fills
        val block = ByteArray(255); var bi = 0
        var cur = 0L; var curBits = 0
        fun emit(code: Int) {
            cur = cur or (code.toLong() shl curBits); curBits += codeSize
            while (curBits >= 8) {
                // Data sub-blocks hold at most 255 bytes, each preceded by its length byte.
                block[bi++] = (cur and 0xFF).toByte(); if (bi == 255) { out.write(255); out.write(block, 0, 255); bi = 0 }
                cur = cur ushr 8; curBits -= 8
            }
        }
        val dict = HashMap<Int, Int>(1 shl 13)
        emit(clear)
        var next = eoi + 1
        // Assumes at least one pixel; a zero-width or zero-height frame makes data empty and this
        // throws.
        var seq = data[0].toInt() and 0xFF
        for (i in 1 until data.size) {
            val k = data[i].toInt() and 0xFF
            val key = (seq shl 8) or k
            val hit = dict[key]
            if (hit != null) seq = hit
            else {
                emit(seq)
                if (next < 4096) {
                    dict[key] = next++
                    if (next > (1 shl codeSize) && codeSize < 12) codeSize++
                } else {                       // dictionary full → reset
                    // The clear code goes out at the current width before codeSize drops back to
                    // 9, since the decoder reads it at the width it is using.
                    emit(clear); dict.clear(); codeSize = minCode + 1; next = eoi + 1
                }
                seq = k
            }
        }
        emit(seq); emit(eoi)
        // Flush the last partial byte; the upper bits stay zero.
        if (curBits > 0) block[bi++] = (cur and 0xFF).toByte()
        if (bi > 0) { out.write(bi); out.write(block, 0, bi) }
        out.write(0)
    }

    private fun writeShort(v: Int) { out.write(v and 0xFF); out.write((v shr 8) and 0xFF) }
    /**
     * The trailer is written only here, so the output isn't a finished GIF until close runs.
     */
    override fun close() { out.write(0x3B); out.flush() }

    private companion object {
        /** 4×4 Bayer matrix, values 0..15. */
        val BAYER = floatArrayOf(
            0f, 8f, 2f, 10f, 12f, 4f, 14f, 6f, 3f, 11f, 1f, 9f, 15f, 7f, 13f, 5f,
        )
    }
}
