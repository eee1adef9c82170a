/*
 * Combines two rendered closed shapes into a new editable shape. `create` checks both sources with
 * `eligible`, builds each one's morphed world-space path with `worldPath`, joins them with
 * `Path.op`, and maps the result back into the first shape's world frame through its inverse.
 * `extract` then turns that path into cubic anchor nodes. The new object copies the first shape's
 * styling, with hue, opacity and current effect values baked in. `create` leaves the scene
 * unchanged, and `applied` then hides both sources and appends the result.
 */
package app.altatra.motion

import android.graphics.Color
import android.graphics.Path
import androidx.graphics.path.PathIterator
import androidx.graphics.path.PathSegment
import app.altatra.designsystem.tr
import app.altatra.engine.ConicCurves
import app.altatra.engine.MotionEvaluation
import app.altatra.engine.MotionKey
import app.altatra.engine.MotionMorphs
import app.altatra.engine.MotionObject
import app.altatra.engine.MotionProperty
import app.altatra.engine.MotionScene
import app.altatra.engine.MotionTrack
import app.altatra.engine.Pt
import app.altatra.engine.VectorEditing
import app.altatra.engine.VectorKind
import app.altatra.engine.VectorNode
import kotlin.math.abs

/**
 * Boolean path operations over rendered closed shapes.
 *
 * World-space paths are combined with Android's [Path.op]; the result is then
 * converted to cubic Bézier nodes and the source ids are stored on the
 * generated shape.
 */
object MotionBoolean {
    /**
     * Only these kinds qualify; `eligible` further requires a Path to be closed and non-empty.
     */
    private val supportedKinds = setOf(
        VectorKind.Path,
        VectorKind.Ellipse,
        VectorKind.Rectangle,
        VectorKind.Star
    )

    /**
     * Checked in `create` against the two sources' combined node count; `MAX_OUTPUT_POINTS` caps
     * the nodes that `extract` appends.
     */
    const val MAX_INPUT_POINTS = 2048
    const val MAX_OUTPUT_POINTS = 4096

    /** Whether a shape can take part in a boolean operation. */
    fun eligible(scene: MotionScene, o: MotionObject, time: Long): Boolean {
        // `fill ushr 24` is the fill's alpha byte, so fully transparent fills are rejected. The
        // last two checks reject shapes that other objects use as a parent, a follow path or a
        // mask.
        return o.kind in supportedKinds &&
            (o.kind != VectorKind.Path || (o.closed && o.nodes.isNotEmpty())) &&
            (o.fill ushr 24) != 0 &&
            MotionHitTest.visible(scene, o, time) &&
            !VectorEditing.locked(scene, o.id) &&
            o.mask == null &&
            scene.objects.none { it.id != o.id && (it.parent == o.id || it.followPath == o.id) } &&
            scene.objects.none { it.id != o.id && it.mask == o.id }
    }

    /** The object's morphed path transformed into world space. */
    fun worldPath(scene: MotionScene, o: MotionObject, time: Long): Path {
        // The morphed nodes for this frame replace the stored ones, so the path matches what is
        // drawn at `time`.
        val local = MotionRenderer.path(o.copy(nodes = MotionMorphs.nodes(o, time)))
        local.transform(MotionRenderer.matrix(MotionEvaluation.world(scene, o.id, time)))
        return local
    }

    /** Builds the combined shape in the first shape's space; throws without touching the scene on failure. */
    fun create(
        scene: MotionScene,
        aId: Long,
        bId: Long,
        operation: BooleanOperation,
        time: Long
    ): MotionObject {
        // The same limit is checked again in `applied`, which adds one object.
        require(scene.objects.size < 500) {
            "This project has reached its object limit."
        }
        require(aId != bId) { "Choose two different filled shapes." }
        // `first` throws `NoSuchElementException` when an id is absent, not the
        // `IllegalArgumentException` used by the other checks.
        val a = scene.objects.first { it.id == aId }
        val b = scene.objects.first { it.id == bId }
        require(eligible(scene, a, time) && eligible(scene, b, time)) {
            "Use unlocked closed filled shapes without dependants or masks."
        }
        require(a.nodes.size + b.nodes.size <= MAX_INPUT_POINTS) {
            "These shapes exceed the boolean point limit."
        }
        // Both paths are in world space, so the operation sees the shapes where they are drawn
        // relative to each other.
        val left = worldPath(scene, a, time)
        val right = worldPath(scene, b, time)
        val combined = Path()
        // DIFFERENCE keeps what is in the left path but not the right, so Subtract removes b from
        // a.
        val op = when (operation) {
            BooleanOperation.Union -> Path.Op.UNION
            BooleanOperation.Subtract -> Path.Op.DIFFERENCE
            BooleanOperation.Intersect -> Path.Op.INTERSECT
        }
        // A false return becomes an `IllegalStateException`, and nothing has been written yet.
        check(combined.op(left, right, op)) {
            "The shapes could not be combined. Originals were kept."
        }
        require(!combined.isEmpty) { "The result is empty. Originals were kept." }
        val parent = MotionEvaluation.world(scene, a.id, time)
        // `inverse` is null for a singular transform, for example at zero scale.
        val inverse = requireNotNull(parent.inverse()) {
            "This transform cannot be applied at zero scale."
        }
        // The X scale is the length of the first column. The dot product of the two columns must
        // be near zero, otherwise the transform shears and could not be represented by rotation
        // and scale alone.
        val parentSx = kotlin.math.hypot(parent.a, parent.b)
        // The shear bound scales with the X scale. For example, a=2, b=0, c=0.1, d=1 gives a dot
        // product of 0.2, which exceeds 2e-4 and is rejected.
        require(parentSx > 1e-5f && abs(parent.a * parent.c + parent.b * parent.d) < maxOf(1f, parentSx) * 1e-4f) {
            "This transform introduces shear. Use an unskewed active shape."
        }
        // The Y scale is the determinant divided by the X scale, so a mirror gives a negative
        // value. For a=2, b=0, c=0, d=-3 this is -6/2 = -3.
        val parentSy = (parent.a * parent.d - parent.b * parent.c) / parentSx
        combined.transform(MotionRenderer.matrix(inverse))
        val worldTolerance = 0.01f
        // The 0.01 world-unit flattening tolerance is divided by the larger scale. With scales 2
        // and -3 this gives 0.01/3, about 0.0033, in local units.
        val localTolerance = worldTolerance / maxOf(parentSx, abs(parentSy)).coerceAtLeast(1e-4f)
        val nodes = extract(combined, localTolerance)
        // Fewer than two nodes cannot form a usable closed outline.
        require(nodes.size >= 2) { "The result is empty. Originals were kept." }
        // New ids are one above the current maximum, so they never collide with an existing id.
        val id = (scene.objects.maxOfOrNull { it.id } ?: 0L) + 1L
        // Multiplies a's opacity by each ancestor's opacity along the parent chain. For example,
        // 0.5 under a 0.8 parent gives 0.4.
        val opacity = generateSequence(a.parent) { parent ->
            scene.objects.first { it.id == parent }.parent
        }.map { scene.objects.first { c -> c.id == it }.value(MotionProperty.Opacity, time) }
            .fold(a.value(MotionProperty.Opacity, time), Float::times)
        // The source's current gradient angle, blur and shadow are baked as static tracks.
        val preservedGradientTracks = listOf(
            MotionProperty.GradientAngle,
            MotionProperty.Blur,
            MotionProperty.Shadow
        ).map { property ->
            MotionTrack(property, listOf(MotionKey(0L, a.value(property, time))))
        }
        // Rotation, scale and position come from a's world matrix. x and y are chosen so that x +
        // pivot − M·pivot equals the world translation. Fill and stroke have the hue baked in, and
        // glow is clamped to 0..60.
        val result = MotionObject(
            id = id,
            name = "${a.name} · ${operation.name.tr()}",
            nodes = nodes,
            closed = true,
            fill = a.tint(time, a.fill),
            stroke = a.tint(time, a.stroke),
            strokeWidth = a.strokeWidth,
            width = a.width,
            height = a.height,
            x = parent.tx - a.pivotX + parent.a * a.pivotX + parent.c * a.pivotY,
            y = parent.ty - a.pivotY + parent.b * a.pivotX + parent.d * a.pivotY,
            rotation = kotlin.math.atan2(parent.b, parent.a) * 180f / Math.PI.toFloat(),
            scaleX = parentSx,
            scaleY = parentSy,
            opacity = opacity,
            pivotX = a.pivotX,
            pivotY = a.pivotY,
            tracks = preservedGradientTracks,
            fillEnd = a.fillEnd?.let { a.tint(time, it) },
            glow = a.value(MotionProperty.Glow, time).coerceIn(0f, 60f),
            evenOdd = combined.fillType == Path.FillType.EVEN_ODD,
            booleanSources = listOf(aId, bId)
        )
        return result
    }

    /** Applies the object's hue rotation in HSV space, preserving alpha. */
    private fun MotionObject.tint(time: Long, color: Int): Int {
        val hsv = FloatArray(3)
        Color.colorToHSV(color, hsv)
        // The double modulo wraps negative results. For hue 10 shifted by -30: -20 % 360 = -20,
        // then +360 = 340, then % 360 = 340.
        hsv[0] = ((hsv[0] + value(MotionProperty.Hue, time)) % 360f + 360f) % 360f
        return Color.HSVToColor(Color.alpha(color), hsv)
    }

    /**
     * Converts a path's segments into editable cubic anchor nodes, one subpath
     * index per contour. Lines and quadratics are raised to cubics and conics
     * are split by [ConicCurves].
     */
    fun extract(path: Path, tolerance: Float = 0.01f): List<VectorNode> {
        // Inverse fill types are rejected.
        require(!path.isInverseFillType) { "Inverse fills are not supported." }
        val nodes = mutableListOf<VectorNode>()
        var id = 0L
        // Starts at -1 so that the first Move gives contour 0. `startNode` is the index of the
        // current contour's first node.
        var subpath = -1
        var startNode = -1
        fun append(x: Float, y: Float) {
            require(x.isFinite() && y.isFinite())
            require(nodes.size < MAX_OUTPUT_POINTS) { "This result exceeds the editable point limit." }
            nodes += VectorNode(++id, x, y, contour = subpath)
        }
        // Sets the previous anchor's out handle, then appends the end anchor with its in handle.
        // At least one node, from a Move, must already exist.
        fun segment(outX: Float, outY: Float, inX: Float, inY: Float, x: Float, y: Float) {
            require(nodes.isNotEmpty())
            val previous = nodes.last()
            nodes[nodes.lastIndex] = previous.copy(outX = outX, outY = outY)
            append(x, y)
            nodes[nodes.lastIndex] = nodes.last().copy(inX = inX, inY = inY)
        }
        // AsConic keeps conics intact so that `ConicCurves` can split them. The tolerance is
        // floored at 1e-6.
        val iterator = PathIterator(
            path,
            PathIterator.ConicEvaluation.AsConic,
            tolerance.coerceAtLeast(1e-6f)
        )
        // Holds up to four points; a conic's weight is read from p[6].
        val p = FloatArray(8)
        while (iterator.hasNext()) {
            when (iterator.next(p)) {
                PathSegment.Type.Move -> {
                    subpath++
                    startNode = nodes.size
                    append(p[0], p[1])
                }
                PathSegment.Type.Line ->
                    segment(nodes.last().x, nodes.last().y, p[2], p[3], p[2], p[3])
                PathSegment.Type.Quadratic -> {
                    val start = Pt(p[0], p[1])
                    val c = Pt(p[2], p[3])
                    val end = Pt(p[4], p[5])
                    // The quadratic is raised to a cubic at two-thirds toward its control point.
                    // For start (0,0), control (3,0) and end (3,3), the out handle is (2,0) and
                    // the in handle is (3,1).
                    segment(
                        start.x + 2f * (c.x - start.x) / 3f,
                        start.y + 2f * (c.y - start.y) / 3f,
                        end.x + 2f * (c.x - end.x) / 3f,
                        end.y + 2f * (c.y - end.y) / 3f,
                        end.x,
                        end.y
                    )
                }
                PathSegment.Type.Conic -> {
                    ConicCurves.convert(
                        Pt(p[0], p[1]), Pt(p[2], p[3]), Pt(p[4], p[5]), p[6], tolerance
                    ).forEach { curve ->
                        segment(
                            curve.first.x, curve.first.y, curve.second.x, curve.second.y,
                            curve.end.x, curve.end.y
                        )
                    }
                }
                // p[2..5] are the two control points and p[6..7] are the end point.
                PathSegment.Type.Cubic ->
                    segment(p[2], p[3], p[4], p[5], p[6], p[7])
                // If the last anchor exactly equals the contour's first anchor, it is merged into
                // it. Its in handle moves to the first node and the duplicate node is dropped.
                PathSegment.Type.Close -> if (startNode >= 0 && nodes.lastIndex > startNode) {
                    val start = nodes[startNode]
                    val end = nodes.last()
                    if (end.x == start.x && end.y == start.y) {
                        nodes[startNode] = start.copy(inX = end.inX, inY = end.inY)
                        nodes.removeAt(nodes.lastIndex)
                    }
                }
                PathSegment.Type.Done -> Unit
            }
        }
        // Rejects non-finite handle values as well as non-finite anchors.
        require(nodes.all { it.x.isFinite() && it.y.isFinite() && it.inX.isFinite() && it.inY.isFinite() && it.outX.isFinite() && it.outY.isFinite() })
        // Each node's kind is inferred from its handles.
        return nodes.map { node -> node.copy(nodeKind = VectorEditing.inferredKind(node)) }
    }

    /** Hides the boolean sources and appends the result. */
    fun applied(scene: MotionScene, result: MotionObject): MotionScene {
        require(scene.objects.size < 500) { "This project has reached its object limit." }
        // The sources are only hidden, not removed, and the result is appended last. The new scene
        // is then validated.
        return scene.copy(
            objects = scene.objects.map { o -> if (o.id in result.booleanSources) o.copy(visible = false) else o } + result // sources stay in the scene, hidden
        ).also { it.validate() }
    }
}
