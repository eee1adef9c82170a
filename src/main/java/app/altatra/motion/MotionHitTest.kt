/*
 * Decides which scene objects lie under a world-space point at a given time. hit applies its
 * rejections in order: kind, lock and visibility, then the camera frame, then the mask, then a
 * text box or path test in the object's local space. In that last test the fill is checked before
 * the revealed stroke. candidates runs hit over every object, topmost first, and can lift each hit
 * to its enclosing group; pick takes the first result.
 */
package app.altatra.motion

import android.graphics.Paint
import android.graphics.Path
import android.graphics.PathMeasure
import android.graphics.RectF
import android.graphics.Region
import android.graphics.Typeface

import app.altatra.engine.MotionEvaluation
import app.altatra.engine.MotionMorphs
import app.altatra.engine.MotionObject
import app.altatra.engine.MotionProperty
import app.altatra.engine.MotionScene
import app.altatra.engine.Pt
import app.altatra.engine.VectorEditing
import app.altatra.engine.VectorKind

import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min

object MotionHitTest {
    fun visible(scene: MotionScene, o: MotionObject, time: Long): Boolean {
        // Walks from the object up its parent chain. Any ancestor that is hidden, or whose opacity
        // is zero or less at this time, hides the object. A parent id missing from the scene ends
        // the walk.
        val byId = scene.objects.associateBy { it.id }
        var cursor: MotionObject? = o
        while (cursor != null) {
            if (!cursor.visible || cursor.value(MotionProperty.Opacity, time) <= 0f) return false
            cursor = cursor.parent?.let(byId::get)
        }
        return true
    }

    fun hit(
        scene: MotionScene,
        o: MotionObject,
        world: Pt,
        time: Long,
        tolerance: Float,
    ): Boolean {
        // Groups and cameras are never hit themselves; candidates reaches them through their hit
        // leaves.
        if (o.kind == VectorKind.Group || o.kind == VectorKind.Camera ||
            VectorEditing.locked(scene, o.id) || !visible(scene, o, time)
        ) return false
        // Points outside the camera frame, from 0 to the scene width and height in camera space,
        // cannot be picked.
        val cameraPoint = MotionEvaluation.camera(scene, time).point(world.x, world.y)
        if (cameraPoint.x < 0f || cameraPoint.y < 0f ||
            cameraPoint.x > scene.width || cameraPoint.y > scene.height
        ) return false
        // A mask limits hits to the filled area of the mask in world space, and a mask id with no
        // matching object is ignored. The clip region is padded one unit past the path bounds so
        // edge pixels are kept.
        o.mask?.let { maskId ->
            val mask = scene.objects.firstOrNull { it.id == maskId } ?: return@let
            val maskPath = MotionRenderer.path(mask.copy(nodes = MotionMorphs.nodes(mask, time))).apply {
                transform(MotionRenderer.matrix(MotionEvaluation.world(scene, mask.id, time)))
            }
            val bounds = RectF().also { maskPath.computeBounds(it, true) }
            val region = Region().apply {
                setPath(maskPath, Region(floor(bounds.left).toInt() - 1, floor(bounds.top).toInt() - 1,
                    ceil(bounds.right).toInt() + 1, ceil(bounds.bottom).toInt() + 1))
            }
            if (!region.contains(floor(world.x).toInt(), floor(world.y).toInt())) return false
        }
        val matrix = MotionEvaluation.world(scene, o.id, time)
        val inverse = matrix.inverse() ?: return false
        val p = inverse.point(world.x, world.y)
        // Tolerance is in world units. Dividing by the smaller axis scale turns it into local
        // units: tolerance 8 at scale 2 gives 4. The .001 floor avoids dividing by zero when an
        // axis collapses.
        val allowance = tolerance / min(hypot(matrix.a, matrix.b), hypot(matrix.c, matrix.d)).coerceAtLeast(.001f)
        if (o.kind == VectorKind.Text) {
            val color = if (o.fill != 0) o.fill else o.stroke
            // Text whose fill, or stroke when there is no fill, has an alpha of zero cannot be
            // picked.
            if ((color ushr 24) == 0) return false
            val paint = Paint().apply {
                textSize = o.height
                typeface = Typeface.create("sans-serif", Typeface.BOLD)
            }
            return abs(p.x) <= paint.measureText(o.text) / 2f + allowance &&
                p.y in -o.height * .65f - allowance..o.height * .35f + allowance
        }
        val path = MotionRenderer.path(o.copy(nodes = MotionMorphs.nodes(o, time)))
        val bounds = RectF().also { path.computeBounds(it, true) }
        // A quick reject against the path bounds, padded by the allowance plus half the stroke,
        // before the costlier region and stroke tests.
        bounds.inset(-(allowance + o.strokeWidth / 2f), -(allowance + o.strokeWidth / 2f))
        if (!bounds.contains(p.x, p.y)) return false
        // A visible fill is a hit when the truncated local point falls inside the path's region.
        if ((o.fill ushr 24) != 0) {
            val clip = Region(bounds.left.toInt() - 1, bounds.top.toInt() - 1,
                bounds.right.toInt() + 2, bounds.bottom.toInt() + 2)
            if (Region().apply { setPath(path, clip) }.contains(p.x.toInt(), p.y.toInt())) return true
        }
        if ((o.stroke ushr 24) == 0 || o.strokeWidth <= 0f) return false
        // Only the part of the stroke shown by the Reveal value at this time is tested.
        val revealed = MotionRenderer.revealed(path, o.value(MotionProperty.Reveal, time))
        val measure = PathMeasure(revealed, false)
        val point = FloatArray(2)
        // Sample each contour of the revealed stroke and test distance to the point
        do {
            // Samples are spaced about allowance/2 apart, with spacing at least 1, and capped at
            // 2000 per contour. For example, a length of 100 with allowance 4 gives 50 samples
            // plus the end point.
            val samples = ceil((measure.length / max(1f, allowance / 2f)).toDouble()).toInt().coerceIn(1, 2_000)
            for (i in 0..samples) {
                if (measure.getPosTan(measure.length * i / samples, point, null) &&
                    hypot(point[0] - p.x, point[1] - p.y) <= o.strokeWidth / 2f + allowance
                ) return true
            }
        } while (measure.nextContour())
        return false
    }

    fun candidates(
        scene: MotionScene,
        world: Pt,
        time: Long,
        tolerance: Float,
        grouped: Boolean,
        isolation: Long? = null,
    ): List<Long> {
        val byId = scene.objects.associateBy { it.id }
        // Reversing scene order puts the topmost object first. Duplicates are removed after
        // lifting, so a group with several hit members appears once, at its topmost position.
        return scene.objects.asReversed()
            .filter { (isolation == null || VectorEditing.within(scene, it.id, isolation)) &&
                hit(scene, it, world, time, tolerance) }
            .map { leaf ->
                if (!grouped) return@map leaf
                var target = leaf
                while (true) {
                    val parent = target.parent?.let(byId::get) ?: break
                    // The climb stops at a parent that is not a group, or at the isolation group,
                    // so a selection never leaves the isolated group.
                    if (parent.kind != VectorKind.Group || parent.id == isolation) break
                    target = parent
                }
                target
            }
            .map { it.id }
            .distinct()
    }

    /**
     * Returns the topmost candidate, or null when nothing is under the point.
     */
    fun pick(
        scene: MotionScene,
        world: Pt,
        time: Long,
        tolerance: Float,
        grouped: Boolean,
        isolation: Long? = null,
    ): Long? = candidates(scene, world, time, tolerance, grouped, isolation).firstOrNull()
}
