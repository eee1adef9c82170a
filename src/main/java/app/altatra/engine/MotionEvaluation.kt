package app.altatra.engine

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/** Hierarchical canvas-space evaluation of scene objects. */
object MotionEvaluation {
    /** Inverse world transform of the scene camera, or identity when there is none. */
    fun camera(scene: MotionScene, time: Long): MotionMatrix {
        // A camera whose world transform is singular falls back to identity.
        val camera = scene.cameraId?.let { world(scene, it, time).inverse() }
        return camera ?: MotionMatrix()
    }

    /** Local affine transform from scale, rotation and translation around the object pivot. */
    fun local(o: MotionObject, time: Long): MotionMatrix {
        // Rotation is stored in degrees.
        val r = o.value(MotionProperty.Rotation, time) * PI.toFloat() / 180f
        val sx = o.value(MotionProperty.ScaleX, time)
        val sy = o.value(MotionProperty.ScaleY, time)
        val rc = cos(r.toDouble()).toFloat()
        val rs = sin(r.toDouble()).toFloat()
        val a = rc * sx
        val b = rs * sx
        val c = -rs * sy
        val d = rc * sy
        // The pivot offset keeps the pivot fixed under rotation and scale. With scale 2, no
        // rotation and pivot 10, tx is x - 10.
        val tx = o.value(MotionProperty.X, time) + o.pivotX - o.pivotX * a - o.pivotY * c
        val ty = o.value(MotionProperty.Y, time) + o.pivotY - o.pivotX * b - o.pivotY * d
        return MotionMatrix(a, b, c, d, tx, ty)
    }

    /** Root-to-object world transform. */
    fun world(scene: MotionScene, id: Long, time: Long): MotionMatrix =
        evaluate(scene.objects.associateBy { it.id }, time, id, emptySet())

    private fun evaluate(
        objects: Map<Long, MotionObject>,
        time: Long,
        id: Long,
        visiting: Set<Long>,
    ): MotionMatrix {
        // A parent or path cycle fails fast instead of recursing forever.
        check(id !in visiting)
        // A missing id is treated as identity, so a dangling parent or path reference acts like
        // the root.
        val obj = objects[id] ?: return MotionMatrix()
        val nextVisited = visiting + id
        // A follower's path object replaces its parent chain; the parent field is ignored while
        // the path resolves.
        val path = obj.followPath?.let(objects::get)
        if (path != null) {
            val nodes = MotionMorphs.nodes(path, time)
            val sample = MotionPaths.sample(nodes, path.closed, obj.value(MotionProperty.Progress, time))
            // The follower is placed at the sampled path point, optionally turned along the
            // tangent (flipped when its progress cue runs backwards), then its local transform applies.
            val returnFlip = if (!obj.turnOnReturn) false else {
                val cue = MotionSchedules.cue(obj, MotionProperty.Progress, time)
                cue != null && cue.reverseAt(time)
            }
            // A half-turn flips the follower so it faces the direction of travel on its return
            // leg.
            val angle = sample.second + (if (returnFlip) PI.toFloat() else 0f)
            val carrier = MotionMatrix(
                a = if (obj.tangent) cos(angle) else 1f,
                b = if (obj.tangent) sin(angle) else 0f,
                c = if (obj.tangent) -sin(angle) else -0f,
                d = if (obj.tangent) cos(angle) else 1f,
                tx = sample.first.x,
                ty = sample.first.y,
            )
            // The order is path world, then the point on the path, then the follower's own local
            // transform.
            return evaluate(objects, time, path.id, nextVisited).times(carrier).times(local(obj, time))
        }
        val parent = obj.parent?.let { evaluate(objects, time, it, nextVisited) } ?: MotionMatrix()
        return parent.times(local(obj, time))
    }
}
