/*
 * Returns edited copies of vector nodes and motion objects and never mutates its inputs. The node
 * helpers keep bezier handles consistent with each node's kind. Point insertion and removal are
 * refused while shape pose keys exist. Property and geometry edits either record a key at the
 * given time or shift the base value and every key by the same offset, so the existing animation
 * keeps its shape. The parent-chain queries stop on missing parents and on cycles.
 */
package app.altatra.engine

import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.max

/** Editing of vector nodes and animated properties on one object. */
object VectorEditing {
    fun inferredKind(n: VectorNode): NodeKind {
        // Opposite, collinear handles are smooth; of equal length they are symmetric.
        val ix = n.inX - n.x; val iy = n.inY - n.y
        val ox = n.outX - n.x; val oy = n.outY - n.y
        val il = hypot(ix, iy); val ol = hypot(ox, oy)
        // A node is a corner if either handle has zero length or the handles do not point in
        // opposite directions, meaning their dot product is at least zero.
        if (il < 1e-5f || ol < 1e-5f || ix * ox + iy * oy >= 0f) {
            return NodeKind.Corner
        }
        // The cross product divided by both lengths is the sine of the angle between the handle
        // vectors, which is near zero when they are collinear.
        val crossBetween = abs(ix * oy - iy * ox) / (il * ol)
        if (crossBetween > 0.0174524f) return NodeKind.Corner
        // Lengths count as equal within 0.1% of the longer handle, so 10 and 10.005 give
        // Symmetric.
        return if (abs(il - ol) <= max(il, ol) * 0.001f) NodeKind.Symmetric else NodeKind.Smooth
    }

    /** The pivot is editable only when no follow path, rotation cue or rotation/scale track drives the object. */
    fun pivotEditable(o: MotionObject): Boolean =
        o.followPath == null && o.cues.none { it.property == MotionProperty.Rotation } &&
            o.tracks.none { it.property in listOf(MotionProperty.Rotation, MotionProperty.ScaleX, MotionProperty.ScaleY) }

    fun locked(scene: MotionScene, id: Long): Boolean {
        // Walks from the object up through its parents and returns true as soon as any object in
        // the chain is locked. An unknown id, a missing parent or a revisited id ends the walk
        // with false.
        val byId = scene.objects.associateBy { it.id }
        var cur = byId[id]
        val seen = mutableSetOf<Long>()
        while (cur != null && seen.add(cur.id)) { if (cur.locked) return true; cur = cur.parent?.let(byId::get) }
        return false
    }

    /** True when [ancestor] is [id] itself or one of its parents in [scene]. */
    fun within(scene: MotionScene, id: Long, ancestor: Long): Boolean {
        // Uses the same walk as locked, so a parent cycle ends with false instead of looping.
        val byId = scene.objects.associateBy { it.id }
        var cur = byId[id]
        val seen = mutableSetOf<Long>()
        while (cur != null && seen.add(cur.id)) {
            if (cur.id == ancestor) return true
            cur = cur.parent?.let(byId::get)
        }
        return false
    }

    fun transform(o: MotionObject, p: MotionProperty, target: Float, time: Long, record: Boolean): MotionObject {
        require(target.isFinite())
        // A first key after time zero is preceded by a key holding the base value at zero.
        if (record) {
            // With record set, a time of 500 on a property that has no track yet produces keys at
            // 0 (the base value) and at 500 (the target).
            val baseTime = if (time > 0L && o.tracks.none { it.property == p }) 0L else time
            val seeded = if (baseTime != time) o.keyed(p, 0L, o.base(p)) else o
            return seeded.keyed(p, time, target)
        }
        // Outside record mode, the edit is measured against the value shown at the given time
        // rather than against the base value.
        val current = o.value(p, time)
        val scale = p == MotionProperty.ScaleX || p == MotionProperty.ScaleY
        require(!scale || abs(current) > 1e-5f) { "Cannot scale an object whose scale is zero" }
        // For X, a current value of 10 and a target of 15 add 5 to the base and to each key. For
        // scale, a current value of 2 and a target of 3 multiply them by 1.5.
        val delta = target - current; val factor = if (scale) target / current else 1f
        // Shift or scale every keyed value of the edited property by the same amount.
        val tracks = o.tracks.map { t ->
            if (t.property != p) t else t.copy(keys = t.keys.map { it.copy(value = if (scale) it.value * factor else it.value + delta) })
        }
        val base = { v: Float -> if (scale) v * factor else v + delta }
        // Properties without a base field fall through to adding a key at the given time, even
        // when not recording.
        return when (p) {
            MotionProperty.X -> o.copy(x = base(o.base(p)), tracks = tracks)
            MotionProperty.Y -> o.copy(y = base(o.base(p)), tracks = tracks)
            MotionProperty.Rotation -> o.copy(rotation = base(o.base(p)), tracks = tracks)
            MotionProperty.ScaleX -> o.copy(scaleX = base(o.base(p)), tracks = tracks)
            MotionProperty.ScaleY -> o.copy(scaleY = base(o.base(p)), tracks = tracks)
            MotionProperty.Opacity -> o.copy(opacity = base(o.base(p)), tracks = tracks)
            else -> o.keyed(p, time, target)
        }
    }

    /**
     * Both handles move by the same offset as the node, so the curve shape around it is kept.
     */
    fun anchor(n: VectorNode, x: Float, y: Float): VectorNode = n.copy(
        x = x, y = y, inX = n.inX + (x - n.x), inY = n.inY + (y - n.y), outX = n.outX + (x - n.x), outY = n.outY + (y - n.y))

    fun handle(n: VectorNode, incoming: Boolean, x: Float, y: Float): VectorNode {
        val vx = x - n.x; val vy = y - n.y; val len = hypot(vx, vy)
        val kept = hypot(if (incoming) n.outX - n.x else n.inX - n.x, if (incoming) n.outY - n.y else n.inY - n.y)
        val radius = if (n.nodeKind == NodeKind.Symmetric) len else kept
        val mx = if (len > 1e-5f) n.x - vx / len * radius else n.x
        val my = if (len > 1e-5f) n.y - vy / len * radius else n.y
        // For Smooth and Symmetric nodes, the opposite handle is mirrored through the node.
        // Symmetric takes the dragged length and Smooth keeps its own length. With the node at
        // (0,0) and the in handle dragged to (3,4), a Symmetric out handle goes to (-3,-4), and a
        // Smooth out handle of length 10 goes to (-6,-8). A Corner node, or a handle dropped onto
        // the node, leaves the other handle unchanged.
        return if (incoming) n.copy(inX = x, inY = y, outX = if (n.nodeKind == NodeKind.Corner || !(len > 1e-5f)) n.outX else mx, outY = if (n.nodeKind == NodeKind.Corner || !(len > 1e-5f)) n.outY else my)
        else n.copy(inX = if (n.nodeKind == NodeKind.Corner || !(len > 1e-5f)) n.inX else mx, inY = if (n.nodeKind == NodeKind.Corner || !(len > 1e-5f)) n.inY else my, outX = x, outY = y)
    }

    fun kind(nodes: List<VectorNode>, id: Long, kind: NodeKind, closed: Boolean): List<VectorNode> {
        val changed = nodes.firstOrNull { it.id == id } ?: return nodes
        val seq = nodes.filter { it.contour == changed.contour }
        val i = seq.indexOfFirst { it.id == id }; val n = seq[i]
        if (kind == NodeKind.Corner) return nodes.map { if (it.id == id) it.copy(nodeKind = kind) else it }
        // At the ends of an open contour, the missing neighbour is replaced by the contour's first
        // or last node, which can be the node itself.
        val previous = seq.getOrElse(i - 1) { if (closed) seq.last() else seq.first() }
        val next = seq.getOrElse(i + 1) { if (closed) seq.first() else seq.last() }
        // The handle direction comes from the existing out handle, or from the chord between the
        // neighbours when that handle has zero length.
        val dx = if (!(hypot(n.outX - n.x, n.outY - n.y) < 1e-5f)) n.outX - n.x else next.x - previous.x
        val dy = if (!(hypot(n.outX - n.x, n.outY - n.y) < 1e-5f)) n.outY - n.y else next.y - previous.y
        val len = hypot(dx, dy); if (len < 1e-5f) return nodes.map { if (it.id == id) it.copy(nodeKind = kind) else it }
        // A zero-length handle takes a third of the distance to its neighbour. Symmetric then
        // gives both handles the average of the two lengths.
        val previousLength = hypot(n.inX - n.x, n.inY - n.y).takeIf { it > 1e-5f } ?: (hypot(n.x - previous.x, n.y - previous.y) / 3f)
        val nextLength = hypot(n.outX - n.x, n.outY - n.y).takeIf { it > 1e-5f } ?: (hypot(n.x - next.x, n.y - next.y) / 3f)
        val nl = if (kind == NodeKind.Symmetric) (previousLength + nextLength) / 2f else previousLength
        val nr = if (kind == NodeKind.Symmetric) nl else nextLength
        return nodes.map { if (it.id != id) it else n.copy(inX = n.x - dx / len * nl, inY = n.y - dy / len * nl, outX = n.x + dx / len * nr, outY = n.y + dy / len * nr, nodeKind = kind) }
    }

    fun insert(o: MotionObject, after: Long): MotionObject {
        require(o.morphs.isEmpty()) { "Point count cannot change while shape poses are animated" }
        require(o.nodes.size < 4096)
        val index = o.nodes.indexOfFirst { it.id == after }; require(index >= 0)
        val c = o.nodes[index].contour
        val cn = o.nodes.indices.filter { o.nodes[it].contour == c }; val pos = cn.indexOf(index)
        // The node needs a successor in its contour, which wraps to the first node only when the
        // path is closed.
        require(cn.size >= 2 && (pos < cn.lastIndex || o.closed))
        val j = cn[(pos + 1) % cn.size]
        // The new node id is one above the highest existing id. The two endpoints are replaced by
        // the split's adjusted versions, and the new middle node is inserted right after the node
        // being split.
        val split = MotionNodes.split(o.nodes[index], o.nodes[j], o.nodes.maxOf { it.id } + 1)
        val nodes = o.nodes.toMutableList()
        nodes[index] = split[0].copy(nodeKind = inferredKind(split[0]), contour = c)
        nodes[j] = split[2].copy(nodeKind = inferredKind(split[2]), contour = c)
        nodes.add(index + 1, split[1].copy(nodeKind = NodeKind.Smooth, contour = c))
        return o.copy(nodes = nodes)
    }

    fun remove(o: MotionObject, id: Long): MotionObject {
        require(o.morphs.isEmpty()) { "Point count cannot change while shape poses are animated" }
        val node = o.nodes.firstOrNull { it.id == id } ?: error("Point not found")
        // A closed path keeps at least three points and an open path at least two.
        require(o.nodes.count { it.contour == node.contour } > if (o.closed) 3 else 2) { "This path needs its remaining points" }
        return o.copy(nodes = o.nodes.filterNot { it.id == id })
    }

    fun geometry(o: MotionObject, nodes: List<VectorNode>, time: Long, record: Boolean): MotionObject {
        // The edited nodes must match the object's nodes in both ids and order.
        require(nodes.map { it.id } == o.nodes.map { it.id })
        if (record) {
            // The first pose recorded after time zero is preceded by a pose of the base nodes at
            // zero. A pose already at the same time is replaced.
            val base = if (o.morphs.isEmpty() && time > 0L) listOf(MotionMorphKey(0L, o.nodes)) else o.morphs
            return o.copy(morphs = base.filterNot { it.timeMs == time } + MotionMorphKey(time, nodes))
        }
        // Apply the edit as a delta against the nodes shown at [time] to the base nodes and every pose key.
        val reference = MotionMorphs.nodes(o, time).associateBy { it.id }
        val edited = nodes.associateBy { it.id }
        fun shift(n: VectorNode): VectorNode {
            // Each coordinate is moved by its edited value minus its shown value, and the node
            // kind is copied from the edit.
            val old = reference.getValue(n.id); val next = edited.getValue(n.id)
            return n.copy(x = n.x + next.x - old.x, y = n.y + next.y - old.y,
                inX = n.inX + next.inX - old.inX, inY = n.inY + next.inY - old.inY,
                outX = n.outX + next.outX - old.outX, outY = n.outY + next.outY - old.outY,
                nodeKind = next.nodeKind)
        }
        return o.copy(nodes = o.nodes.map(::shift),
            morphs = o.morphs.map { it.copy(nodes = it.nodes.map(::shift)) })
    }
}
