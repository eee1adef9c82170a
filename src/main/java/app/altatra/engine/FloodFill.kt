package app.altatra.engine

/**
 * Scanline flood fill. Returns a boolean coverage mask (true inside the filled
 * region) of `width*height`, seeded at (seedX, seedY) and expanding to neighbor
 * pixels whose every ARGB channel differs from the seed color by at most
 * [tolerance]. With [closeGaps] > 0 narrow openings in the boundary are bridged
 * first. The result is then dilated [grow] times.
 */
object FloodFill {
    fun mask(
        pixels: IntArray,
        width: Int,
        height: Int,
        seedX: Int,
        seedY: Int,
        tolerance: Int = 40,
        grow: Int = 1,
        closeGaps: Int = 0,
        checkActive: () -> Unit = {},
    ): BooleanArray {
        val n = width * height
        val covered = BooleanArray(n)
        // An out-of-range seed yields an all-false mask.
        if (seedX !in 0 until width || seedY !in 0 until height) return covered
        val startIdx = seedY * width + seedX
        val seedColor = pixels[startIdx]

        // close small gaps in the boundary: pixels not matching the seed color are
        // "rejected", and the rejected area is grown closeGaps times so the fill
        // cannot pass through narrow openings. The border lost this way is
        // recovered below via the tolerance-based dilateWhere.
        var rejected: BooleanArray? = null
        if (closeGaps > 0) {
            val r = BooleanArray(n)
            for (i in 0 until n) {
                // Calling checkActive every 65536 pixels keeps the cost of the callback low on
                // large images.
                if (i % 65536 == 0) checkActive()
                r[i] = !colorMatch(pixels, seedColor, tolerance, i)
            }
            repeat(closeGaps) { dilate(r, width, height, checkActive) }
            rejected = r
        }
        // seed on a rejected pixel: nothing to fill
        if (rejected != null && rejected[startIdx]) return covered

        val stack = IntArray(n + 1)
        var sp = 0
        stack[sp++] = startIdx
        while (sp > 0) {
            checkActive()
            val idx = stack[--sp]
            val y = idx / width
            var x = idx % width
            // A pixel can be pushed more than once before its run is filled, so entries that are
            // already covered are skipped here.
            if (covered[idx] || !similar(rejected, pixels, seedColor, tolerance, idx)) continue
            var left = x
            while (left > 0) {
                val i = y * width + left - 1
                if (covered[i] || !similar(rejected, pixels, seedColor, tolerance, i)) break
                left--
            }
            var aboveOpen = false
            var belowOpen = false
            var px = left
            while (px < width) {
                val i = y * width + px
                if (covered[i] || !similar(rejected, pixels, seedColor, tolerance, i)) break
                covered[i] = true
                if (y > 0) {
                    val up = i - width
                    val open = !covered[up] && similar(rejected, pixels, seedColor, tolerance, up)
                    // Only the first pixel of each open stretch above the run is pushed, giving
                    // one seed per stretch instead of one per pixel. Once the stack is full,
                    // further seeds are not pushed.
                    if (open && !aboveOpen && sp < stack.size) stack[sp++] = up
                    aboveOpen = open
                }
                if (y < height - 1) {
                    val dn = i + width
                    val open = !covered[dn] && similar(rejected, pixels, seedColor, tolerance, dn)
                    if (open && !belowOpen && sp < stack.size) stack[sp++] = dn
                    belowOpen = open
                }
                px++
            }
        }
        // recover the border lost to gap closing, then grow the result
        if (closeGaps > 0) repeat(closeGaps) {
            // Each pass reclaims at most one pixel ring, and only pixels within tolerance of the
            // seed. closeGaps passes therefore undo up to the closeGaps rings the rejected area
            // grew by.
            dilateWhere(covered, width, height, checkActive) { idx -> colorMatch(pixels, seedColor, tolerance, idx) }
        }
        repeat(grow) { dilate(covered, width, height, checkActive) }
        return covered
    }

    private fun colorMatch(pixels: IntArray, color: Int, tolerance: Int, idx: Int): Boolean {
        val c = pixels[idx]
        // Alpha uses ushr so an opaque pixel gives 255 rather than a negative value. With
        // tolerance 40, channels 100 and 140 match but 100 and 141 do not.
        return kotlin.math.abs((c ushr 24) - (color ushr 24)) <= tolerance &&
            kotlin.math.abs(((c shr 16) and 0xFF) - ((color shr 16) and 0xFF)) <= tolerance &&
            kotlin.math.abs(((c shr 8) and 0xFF) - ((color shr 8) and 0xFF)) <= tolerance &&
            kotlin.math.abs((c and 0xFF) - (color and 0xFF)) <= tolerance
    }

    // similarity, optionally constrained to non-rejected pixels (gap closing)
    private fun similar(
        rejected: BooleanArray?,
        pixels: IntArray,
        color: Int,
        tolerance: Int,
        idx: Int,
    ): Boolean =
        if (rejected != null) !rejected[idx] else colorMatch(pixels, color, tolerance, idx)

    // dilate by one, only into pixels satisfying allowed()
    private fun dilateWhere(
        mask: BooleanArray,
        width: Int,
        height: Int,
        checkActive: () -> Unit,
        allowed: (Int) -> Boolean,
    ) {
        // The neighbours are read from a snapshot, so each call grows the mask by exactly one
        // pixel. Reading the live mask would let growth run along a whole row in a single pass.
        val src = mask.copyOf()
        for (y in 0 until height) for (x in 0 until width) {
            if (x == 0) checkActive()
            val i = y * width + x
            if (src[i]) continue
            if (!allowed(i)) continue
            if ((x > 0 && src[i - 1]) || (x < width - 1 && src[i + 1]) ||
                (y > 0 && src[i - width]) || (y < height - 1 && src[i + width])
            ) mask[i] = true
        }
    }

    private fun dilate(
        mask: BooleanArray,
        width: Int,
        height: Int,
        checkActive: () -> Unit,
    ) {
        // The snapshot keeps this a single 4-neighbour step; reading the live mask would cascade
        // growth along the scan direction.
        val src = mask.copyOf()
        for (y in 0 until height) for (x in 0 until width) {
            if (x == 0) checkActive()
            val i = y * width + x
            if (src[i]) continue
            if ((x > 0 && src[i - 1]) || (x < width - 1 && src[i + 1]) ||
                (y > 0 && src[i - width]) || (y < height - 1 && src[i + width])
            ) mask[i] = true
        }
    }
}
