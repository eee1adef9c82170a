package app.altatra.engine

/** Node math for editing a motion object's spline. */
internal object MotionNodes {
    private fun mid(a: Pt, b: Pt) = Pt((a.x + b.x) / 2, (a.y + b.y) / 2)

    /**
     * Insert a new node at the t = 0.5 point of edge [a]→[b] via de Casteljau; [a]'s
     * out-handle and [b]'s in-handle are shortened to match.
     */
    fun split(a: VectorNode, b: VectorNode, id: Long): List<VectorNode> {
        // Cubic control points: a's anchor, a's out-handle, b's in-handle, b's anchor.
        val p0 = Pt(a.x, a.y); val p1 = Pt(a.outX, a.outY)
        val p2 = Pt(b.inX, b.inY); val p3 = Pt(b.x, b.y)
        val ab = mid(p0, p1); val bc = mid(p1, p2); val cd = mid(p2, p3)
        // core lies on the curve at t = 0.5; bd and ce are its handles, keeping the shape
        // unchanged.
        val bd = mid(ab, bc); val ce = mid(bc, cd); val core = mid(bd, ce)
        return listOf(
            a.copy(outX = ab.x, outY = ab.y),
            VectorNode(id = id, x = core.x, y = core.y, inX = bd.x, inY = bd.y, outX = ce.x, outY = ce.y),
            b.copy(inX = cd.x, inY = cd.y),
        )
    }
}
