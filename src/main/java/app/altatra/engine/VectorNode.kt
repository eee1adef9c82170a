package app.altatra.engine

/**
 * One bezier anchor with its incoming and outgoing control handles. The handles default to
 * the anchor itself (a sharp corner); [contour] tells which sub-path the node belongs to.
 */
data class VectorNode(
    val id: Long,
    val x: Float,
    val y: Float,
    val inX: Float = x,
    val inY: Float = y,
    val outX: Float = x,
    val outY: Float = y,
    val nodeKind: NodeKind = NodeKind.Corner,
    val contour: Int = 0,
)
