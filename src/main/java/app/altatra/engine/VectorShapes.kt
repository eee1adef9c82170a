/*
 * Converts an ellipse, rectangle or star object into a closed Path made of explicit bezier nodes.
 * Node coordinates are centred on the object's origin and use half the width and height. The
 * result is a copy of the object with kind, nodes and closed replaced.
 */
package app.altatra.engine

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

/** Author a primitive shape (ellipse, rounded rectangle, star) as real bezier nodes so it
 *  becomes an editable closed path. */
object VectorShapes {
    fun toPath(o: MotionObject): MotionObject {
        val hw = o.width / 2f; val hh = o.height / 2f
        val nodes: List<VectorNode> = when (o.kind) {
            VectorKind.Ellipse -> {
                // Handles placed k times the radius from each quadrant point make four cubic
                // segments approximate a quarter circle each.
                val k = 0.5522848f                       // bezier circle approximation constant
                listOf(
                    VectorNode(1, hw, 0f, hw, -hh * k, hw, hh * k, NodeKind.Smooth),
                    VectorNode(2, 0f, hh, hw * k, hh, -hw * k, hh, NodeKind.Smooth),
                    VectorNode(3, -hw, 0f, -hw, hh * k, -hw, -hh * k, NodeKind.Smooth),
                    VectorNode(4, 0f, -hh, -hw * k, -hh, hw * k, -hh, NodeKind.Smooth),
                )
            }
            VectorKind.Rectangle -> {
                // For example, 100×20 gives hw 50 and hh 10, so c = 10.
                val c = min(12.0f, min(hw, hh))           // corner radius
                val ko = 0.5522848f * c
                // Odd nodes take in-handles as positional arguments, and even nodes take
                // out-handles by name. Each straight edge thus joins two nodes, with curved
                // handles only on the corner arcs.
                listOf(
                    VectorNode(1, -hw + c, -hh, -hw + c - ko, -hh),
                    VectorNode(2, hw - c, -hh, outX = hw - c + ko, outY = -hh),
                    VectorNode(3, hw, -hh + c, hw, -hh + c - ko),
                    VectorNode(4, hw, hh - c, outX = hw, outY = hh - c + ko),
                    VectorNode(5, hw - c, hh, hw - c + ko, hh),
                    VectorNode(6, -hw + c, hh, outX = -hw + c - ko, outY = hh),
                    VectorNode(7, -hw, hh - c, -hw, hh - c + ko),
                    VectorNode(8, -hw, -hh + c, outX = -hw, outY = -hh + c - ko),
                )
            }
            VectorKind.Star -> (0 until 10).map { i ->
                val ang = -PI / 2 + i * PI / 5
                // Outer and inner points alternate, with the inner ones at 0.44 of the half
                // extents.
                val r = if (i % 2 == 0) 1f else 0.44f
                VectorNode(i + 1L, (cos(ang) * hw * r).toFloat(), (sin(ang) * hh * r).toFloat())
            }
            else -> error("Not an editable primitive")
        }
        // Any other kind has already thrown before reaching this copy.
        return o.copy(kind = VectorKind.Path, nodes = nodes, closed = true)
    }
}
