package app.altatra.learn

import app.altatra.engine.Pt
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

// --- template-point helpers ------------------------------------------------

private fun arc(cx: Float, cy: Float, rx: Float, ry: Float,
                startDeg: Float, endDeg: Float, n: Int = 40): Guide {
    // The range 0..n gives n+1 points including both ends, so a full sweep repeats its first point
    // and closes the shape.
    val pts = (0..n).map { i ->
        val t = startDeg + (endDeg - startDeg) * i / n
        val r = Math.toRadians(t.toDouble())
        Pt(cx + cos(r).toFloat() * rx, cy + sin(r).toFloat() * ry)
    }
    return Guide(pts)
}

/** A full circle guide. */
private fun circle(cx: Float, cy: Float, r: Float) = arc(cx, cy, r, r, -90f, 270f, 56)
private fun ellipse(cx: Float, cy: Float, rx: Float, ry: Float) = arc(cx, cy, rx, ry, -90f, 270f, 56)
private fun line(x1: Float, y1: Float, x2: Float, y2: Float) = Guide(listOf(Pt(x1, y1), Pt(x2, y2)))
private fun poly(vararg xy: Float, close: Boolean = false): Guide {
    val pts = xy.toList().chunked(2).map { Pt(it[0], it[1]) }
    // Closing repeats the first point at the end. With an odd count of floats the last value is
    // dropped by chunked, and it[1] fails on that short chunk.
    return Guide(if (close) pts + pts.first() else pts)
}
private fun curve(x0: Float, y0: Float, cx: Float, cy: Float, x1: Float, y1: Float, n: Int = 24): Guide {
    val pts = (0..n).map { i ->
        val t = i.toFloat() / n; val it = 1 - t
        // Quadratic Bezier from (x0,y0) to (x1,y1) pulled toward the control point (cx,cy); t=0.5
        // gives 0.25·p0 + 0.5·c + 0.25·p1.
        Pt(it * it * x0 + 2 * it * t * cx + t * t * x1,
           it * it * y0 + 2 * it * t * cy + t * t * y1)
    }
    return Guide(pts)
}
private fun star(cx: Float, cy: Float, r: Float, inner: Float = 0.45f): Guide {
    // There are 11 points, with even indices on the outer radius and odd ones on the inner, in 36°
    // steps from the top. Point 10 repeats point 0, closing the five-pointed star.
    val pts = (0..10).map { i ->
        val a = -PI / 2 + i * PI / 5
        val rr = if (i % 2 == 0) r else r * inner
        Pt(cx + cos(a).toFloat() * rr, cy + sin(a).toFloat() * rr)
    }
    return Guide(pts)
}
