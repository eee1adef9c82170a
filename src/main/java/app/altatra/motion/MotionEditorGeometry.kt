/*
 * Computes an object's selection box in its own local space at a given time. A group unions the
 * boxes of its visible descendants that are not groups or cameras, each mapped into the group's
 * space. Any other object uses its morphed path, or a measured box for text. Every box is widened
 * by half the stroke width.
 */
package app.altatra.motion

import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface

import app.altatra.engine.MotionEvaluation
import app.altatra.engine.MotionMorphs
import app.altatra.engine.MotionObject
import app.altatra.engine.MotionScene
import app.altatra.engine.VectorEditing
import app.altatra.engine.VectorKind

object MotionEditorGeometry {
    private fun boundsLeaf(l: Long, o: MotionObject) = if (o.kind == VectorKind.Text) Path().apply {
        val paint = Paint().apply { textSize = o.height; typeface = Typeface.create("sans-serif", Typeface.BOLD) }
        // The text box is centred horizontally on the measured width and spans from 0.65 of the
        // height above the origin to 0.35 below, the same box the hit test uses.
        addRect(-paint.measureText(o.text) / 2, -(o.height) * .65f, paint.measureText(o.text) / 2, o.height * .35f, Path.Direction.CW)
    } else MotionRenderer.path(o.copy(nodes = MotionMorphs.nodes(o, l)))

    fun bounds(s: MotionScene, o: MotionObject, time: Long): RectF {
        val r = RectF(); var any = false; val inv = MotionEvaluation.world(s, o.id, time).inverse()
        fun add(path: Path, target: MotionObject) {
            val b = RectF(); path.computeBounds(b, true); b.inset(-target.strokeWidth / 2, -target.strokeWidth / 2)
            if (!any) { r.set(b); any = true } else r.union(b)
        }
        fun leaf(target: MotionObject) {
            val p = boundsLeaf(time, target)
            // Descendants are carried by the group's inverse world matrix times their own world
            // matrix. If the group has no inverse, they stay in their own space.
            if (target.id != o.id && inv != null) p.transform(MotionRenderer.matrix(inv.times(MotionEvaluation.world(s, target.id, time))))
            add(p, target)
        }
        if (o.kind == VectorKind.Group) s.objects.filter { it.kind != VectorKind.Group && it.kind != VectorKind.Camera && VectorEditing.within(s, it.id, o.id) && MotionHitTest.visible(s, it, time) }.forEach(::leaf) else leaf(o)
        // Falls back to width by height, centred on the origin, when no leaf contributed, as with
        // an empty group or one whose members are all hidden.
        if (!any) r.set(-o.width / 2, -o.height / 2, o.width / 2, o.height / 2)
        // Keep the box at least 16 units wide and tall so it stays grabbable
        if (r.width() < 16f) { val c = r.centerX(); r.left = c - 8f; r.right = c + 8f }
        if (r.height() < 16f) { val c = r.centerY(); r.top = c - 8f; r.bottom = c + 8f }
        return r
    }
}
