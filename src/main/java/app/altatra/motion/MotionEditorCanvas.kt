/*
 * Draws the motion scene being edited and turns touches into edits of it. The scene is rendered to
 * a bitmap at the current time, scaled to fit 90% of the canvas and centred, with an optional
 * translucent ghost of an earlier frame. Over it go the selected object's nodes, or its bounds,
 * rotation handle and pivot. Touches are mapped back through the same fit, offset and camera to
 * scene coordinates, then through the object's transform into its own coordinates. A drag calls
 * beginDrag, then preview on each move, then finishDrag; the fit formula and the 42dp handle
 * position appear in both the gesture and drawing code and must stay in step.
 */
package app.altatra.motion

import android.graphics.Paint
import android.graphics.RectF
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.drag
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import app.altatra.designsystem.tr
import app.altatra.engine.MotionEvaluation
import app.altatra.engine.MotionInspectorRules
import app.altatra.engine.MotionMorphs
import app.altatra.engine.MotionObject
import app.altatra.engine.MotionProperty
import app.altatra.engine.MotionScene
import app.altatra.engine.NodeKind
import app.altatra.engine.Pt
import app.altatra.engine.VectorEditing
import app.altatra.engine.VectorKind
import app.altatra.engine.VectorNode
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.hypot
import kotlin.math.max

@Composable
fun MotionEditorCanvas(vm: MotionViewModel, modifier: Modifier, enabled: Boolean) {
    // Only read as a pointerInput key, so the gesture handler restarts when the canvas is resized.
    var canvasSize by remember { mutableStateOf(IntSize.Zero) }
    // With no scene, nothing is drawn and no gestures are installed.
    val scene = vm.scene ?: return
    val t = vm.time
    val isolated = vm.isolated
    // Objects outside the isolated group are dimmed, including their animated opacity.
    val drawScene = remember(scene, isolated) {
        if (isolated == null) scene else scene.copy(objects = scene.objects.map {
            // Group and camera objects are never dimmed, nor is any object VectorEditing.within
            // reports inside the isolated group; for the rest, opacity 1 becomes 0.22 and an
            // opacity key of 0.5 becomes 0.11.
            if (it.kind == VectorKind.Group || it.kind == VectorKind.Camera || VectorEditing.within(scene, it.id, isolated)) {
                it
            } else {
                it.copy(opacity = it.opacity * 0.22f, tracks = it.tracks.map { track ->
                    if (track.property == MotionProperty.Opacity) track.copy(keys = track.keys.map { key -> key.copy(value = key.value * 0.22f) }) else track
                })
            }
        })
    }
    // Renders at most 720 px on the longer side: a 1920 by 1080 scene renders at scale 720/1920 =
    // 0.375, while a 600 px scene stays at scale 1. A new render happens whenever the dimmed scene
    // or the time changes.
    val bitmap = remember(drawScene, t) { MotionRenderer.bitmap(drawScene, t, minOf(1f, 720f / max(drawScene.width, drawScene.height))) }
    // Each bitmap is recycled once a new key replaces it or the composable leaves, so renders of
    // earlier frames do not pile up.
    DisposableEffect(bitmap) { onDispose { bitmap.recycle() } }
    // Onion skin: a smaller render of an earlier moment, drawn translucently over the current frame.
    val ghost = remember(drawScene, t, vm.onionSkin) {
        // The ghost shows the frame 150 time units earlier, clamped at 0, at a 480 px cap. The
        // earlier time does not wrap around the timeline, and no ghost is drawn at t = 0.
        if (!vm.onionSkin || t <= 0) null else MotionRenderer.bitmap(drawScene, (t - 150).coerceAtLeast(0), minOf(1f, 480f / max(drawScene.width, drawScene.height)))
    }
    // Same clean-up for the ghost; a null ghost has nothing to recycle.
    DisposableEffect(ghost) { onDispose { ghost?.recycle() } }
    // The handler is remembered per scene, view model and enabled flag, while vm.mode and vm.time
    // are read afresh inside each gesture.
    val gestures = remember(scene, vm, enabled) {
        PointerInputEventHandler {
        val input = this
        // Same scale as the Canvas draw block, 0.9 of the smaller axis ratio: for a 1000 by 800
        // canvas and a 1920 by 1080 scene, min(0.521, 0.741) × 0.9 = 0.46875.
        fun fit(scene: MotionScene, input: PointerInputScope) = minOf(input.size.width.toFloat() / scene.width, input.size.height.toFloat() / scene.height) * 0.9f
        // Undoes the fit and centring; with the numbers above, ox = 50 and oy = 146.875, so a
        // touch at (50, 146.875) maps to scene point (0, 0).
        fun document(scene: MotionScene, input: PointerInputScope, pt: Offset): Pt {
            val fit = fit(scene, input)
            val ox = (input.size.width - scene.width * fit) / 2f
            val oy = (input.size.height - scene.height * fit) / 2f
            return Pt((pt.x - ox) / fit, (pt.y - oy) / fit)
        }
        // Maps a point in the object's own coordinates through its world transform and the camera
        // to screen pixels, where the hit tests compare it with the touch.
        fun screen(vm: MotionViewModel, input: PointerInputScope, scene: MotionScene, drawScene: MotionScene, obj: MotionObject, pt: Pt): Offset {
            val fit = fit(scene, input)
            val evaluatedPt = MotionEvaluation.camera(drawScene, vm.time).times(MotionEvaluation.world(drawScene, obj.id, vm.time)).point(pt.x, pt.y)
            val ox = (input.size.width - drawScene.width * fit) / 2f
            val oy = (input.size.height - drawScene.height * fit) / 2f
            return Offset(ox + evaluatedPt.x * fit, oy + evaluatedPt.y * fit)
        }
        // Screen to scene coordinates with the camera removed; if the camera matrix has no
        // inverse, the uncorrected document point is used.
        fun world(vm: MotionViewModel, input: PointerInputScope, scene: MotionScene, drawScene: MotionScene, pt: Offset): Pt {
            val flat = document(scene, input, pt)
            val camera = MotionEvaluation.camera(drawScene, vm.time).inverse()
            return camera?.point(flat.x, flat.y) ?: flat
        }
        // One gesture of the current tool: Pen adds a point on release, Pivot places the pivot,
        // Nodes drags a point or a handle of the selected point, Move drags the rotation handle,
        // a corner or the object itself. A press elsewhere selects what lies under it.
        suspend fun AwaitPointerEventScope.gestureHandler(vm: MotionViewModel, scene: MotionScene) {
            val down = awaitFirstDown()
            // The view model's scene at press time supplies the transforms; the captured scene
            // only supplies the size used for fitting.
            val current = vm.scene ?: return
            val time = vm.time
            val start = world(vm, input, scene, current, down.position)
            // Points, handles and outlines within 24dp of the touch count as hit.
            val slop = 24.dp.toPx()
            fun near(obj: MotionObject, pt: Pt) = (screen(vm, input, scene, current, obj, pt) - down.position).getDistance() < slop
            // Object-local coordinates come from the inverse of the object's world transform; a
            // transform with no inverse leaves the point unchanged.
            fun local(obj: MotionObject, pt: Pt) = MotionEvaluation.world(vm.scene ?: current, obj.id, time).inverse()?.point(pt.x, pt.y) ?: pt
            if (vm.mode == "Pen" || vm.mode == "Pivot") {
                // Both act where the finger is lifted.
                var end = start
                // drag returns false when the pointer is cancelled, and then nothing is added or
                // set; if the finger never moves, end stays at the press point.
                if (!drag(down.id) { end = world(vm, input, scene, current, it.position); it.consume() }) return
                if (vm.mode == "Pivot") { vm.objectNow()?.let { vm.pivot(local(it, end).x, local(it, end).y) }; return }
                // A new point continues the selected open path, or starts a new path.
                val path = vm.objectNow()?.takeIf { it.kind == VectorKind.Path && !it.closed } ?: run { vm.add(VectorKind.Path); vm.objectNow()?.takeIf { it.kind == VectorKind.Path && it.nodes.isEmpty() } } ?: return
                val point = local(path, end)
                // The new node id is one more than the largest existing id, or 1 on an empty path,
                // and it takes the last node's contour, or 0.
                vm.update(path.copy(nodes = path.nodes + VectorNode((path.nodes.maxOfOrNull { it.id } ?: 0L) + 1L, point.x, point.y, contour = path.nodes.lastOrNull()?.contour ?: 0)))
                return
            }
            // A locked selection counts as no selection, so the press falls through to selecting.
            var obj = vm.objectNow()?.takeIf { !vm.effectiveLocked() }
            // Each edit starts again from the object as it was when the finger went down.
            var edit: ((Pt) -> MotionObject)? = null
            if (vm.mode == "Nodes" && obj?.kind == VectorKind.Path) {
                val target = obj
                val nodes = MotionMorphs.nodes(target, time)
                // Only the selected node offers handles, tagged 1 for the in handle and 2 for the
                // out handle, while 0 marks a node itself. Handles come first in the list, so a
                // handle lying on its node wins the pick.
                val handles = nodes.filter { it.id == vm.selectedNode }.flatMap { listOf(Triple(it.id, 1, Pt(it.inX, it.inY)), Triple(it.id, 2, Pt(it.outX, it.outY))) }
                val picked = (handles + nodes.map { Triple(it.id, 0, Pt(it.x, it.y)) }).firstOrNull { near(target, it.third) }
                if (picked != null) {
                    vm.selectedNode = picked.first
                    // The edit returns the view model's object after the preview, or the pressed
                    // object if there is none.
                    edit = { pt -> vm.previewNode(vm.objectNow() ?: target, picked.first, picked.second, local(target, pt)); vm.objectNow() ?: target }
                }
            } else if (vm.mode != "Nodes" && obj != null) {
                val target = obj
                // Bounds are in object-local coordinates; the corners run top-left, top-right,
                // bottom-right, bottom-left, matching the outline drawn below.
                val bounds = MotionEditorGeometry.bounds(current, target, time)
                val corners = listOf(Pt(bounds.left, bounds.top), Pt(bounds.right, bounds.top), Pt(bounds.right, bounds.bottom), Pt(bounds.left, bounds.bottom))
                val top = (screen(vm, input, scene, current, target, corners[0]) + screen(vm, input, scene, current, target, corners[1])) / 2f
                val centre = screen(vm, input, scene, current, target, Pt(bounds.centerX(), bounds.centerY()))
                // The rotation handle sits where the overlay draws it, 42dp beyond the top edge.
                val handle = top + (top - centre) / max((top - centre).getDistance(), 1f) * 42.dp.toPx()
                // The pivot lies in the same camera-free space as start and each drag point, so
                // angles and distances compare directly.
                val pivot = MotionEvaluation.world(current, target.id, time).point(target.pivotX, target.pivotY)
                fun angle(pt: Pt) = atan2(pt.y - pivot.y, pt.x - pivot.x) * 180f / PI.toFloat()
                fun reach(pt: Pt) = hypot(pt.x - pivot.x, pt.y - pivot.y)
                // Checked in order: rotation handle, any corner, then the shape itself. Rotation
                // adds the change in angle about the pivot, so a press at 0° dragged to 90° adds
                // 90 to the rotation at this time. Scaling multiplies both scales by the change in
                // distance from the pivot: 100 units at press and 150 now gives 1.5. A hit on the
                // shape leaves edit null, which means move; a miss clears obj so the press selects
                // instead.
                edit = when {
                    (handle - down.position).getDistance() < slop -> { pt ->
                        vm.move(target, MotionProperty.Rotation, target.value(MotionProperty.Rotation, time) + angle(pt) - angle(start)) }
                    corners.any { near(target, it) } -> { pt ->
                        val factor = reach(pt) / max(reach(start), 1f)
                        vm.move(vm.move(target, MotionProperty.ScaleX, target.value(MotionProperty.ScaleX, time) * factor), MotionProperty.ScaleY, target.value(MotionProperty.ScaleY, time) * factor) }
                    // Dividing the slop by the fit turns screen pixels into scene units.
                    MotionHitTest.hit(current, target, start, time, slop / fit(scene, input)) -> null
                    else -> { obj = null; null }
                }
            }
            if (edit == null && vm.mode != "Nodes" && obj == null) {
                // The new selection can be dragged within the same gesture.
                vm.selectAt(start, slop / fit(scene, input))
                obj = vm.objectNow()?.takeIf { !vm.effectiveLocked() }
            } else if (edit == null && vm.mode == "Nodes") {
                // A press away from the points picks another shape, inside groups.
                vm.selectAt(start, slop / fit(scene, input), deep = true)
                return
            }
            val moving = obj ?: return
            // Moving works in the parent's space, so a child follows the finger inside a turned or
            // scaled parent.
            val parent = MotionInspectorRules.basis(current, moving, time)?.inverse() ?: return
            // If the basis is missing or has no inverse, the gesture ended above without
            // beginDrag. A move sets X and Y to their press-time values plus the parent-space
            // offset from this point, so repeated previews do not accumulate.
            val from = parent.point(start.x, start.y)
            val change = edit ?: { pt ->
                val to = parent.point(pt.x, pt.y)
                vm.move(vm.move(moving, MotionProperty.X, moving.value(MotionProperty.X, time) + to.x - from.x), MotionProperty.Y, moving.value(MotionProperty.Y, time) + to.y - from.y)
            }
            // beginDrag precedes every preview and finishDrag follows the drag, cancelling when
            // the pointer was cancelled or an edit threw.
            vm.beginDrag()
            var failed = false
            val ended = drag(down.id) {
                it.consume()
                // After the first exception no further previews run, and its message goes to
                // vm.error.
                if (!failed) runCatching { vm.preview(change(world(vm, input, scene, current, it.position))) }.onFailure { e -> failed = true; vm.error = e.message }
            }
            vm.finishDrag(cancel = !ended || failed)
        }
        input.awaitEachGesture {
            // When disabled, each press is consumed and ignored.
            if (!enabled) { awaitFirstDown().consume(); return@awaitEachGesture }
            gestureHandler(vm, scene)
        }
    } }
    Canvas(
        modifier
            .onSizeChanged { canvasSize = it }
            .background(Color(0xFF0C0B18))
            .semantics { contentDescription = tr("Motion editing canvas") }
            .pointerInput(scene.id, scene.width, scene.height, canvasSize, vm.mode, vm.autoKey, enabled, isolated, block = gestures)
    ) {
        // Same fit and centring as fit and document above, so touches line up with the drawing.
        val fit = minOf(size.width / scene.width, size.height / scene.height) * 0.9f
        val sw = scene.width * fit
        val sh = scene.height * fit
        val ox = (size.width - sw) / 2f
        val oy = (size.height - sh) / 2f
        val nativeCanvas = drawContext.canvas.nativeCanvas
        // The bitmaps are drawn in scene units under a saved transform, which is restored so the
        // overlays below are drawn in screen pixels.
        val checkpoint = nativeCanvas.save()
        nativeCanvas.translate(ox, oy)
        nativeCanvas.scale(fit, fit)
        val sceneRect = RectF(0f, 0f, scene.width.toFloat(), scene.height.toFloat())
        // Bitmap filtering smooths the scale-up from the reduced render size.
        val paint = Paint(Paint.FILTER_BITMAP_FLAG)
        nativeCanvas.drawBitmap(bitmap, null, sceneRect, paint)
        ghost?.let {
            // Alpha 60 of 255 draws the ghost at about 24% opacity.
            paint.alpha = 60
            nativeCanvas.drawBitmap(it, null, sceneRect, paint)
        }
        nativeCanvas.restoreToCount(checkpoint)
        fun screen(pt: Pt): Offset = Offset(ox + pt.x * fit, oy + pt.y * fit)
        val obj = vm.objectNow() ?: return@Canvas
        // Overlays use the undimmed scene with the same camera-times-world transform as the
        // gesture's screen mapping.
        val transform = MotionEvaluation.camera(scene, t).times(MotionEvaluation.world(scene, obj.id, t))
        fun spatial(localX: Float, localY: Float): Pt = transform.point(localX, localY)
        // local is only another name for screen.
        fun local(pt: Pt): Offset = screen(pt)
        val color = Color(if (VectorEditing.locked(scene, obj.id)) 0xFFFFC96B else 0xFF52E6F4)
        // In Nodes mode a selected object that is not a path gets no overlay.
        if (vm.mode == "Nodes" && obj.kind == VectorKind.Path) {
            MotionMorphs.nodes(obj, t).forEach { node ->
                val pt = local(spatial(node.x, node.y))
                if (node.id == vm.selectedNode) listOf(node.inX to node.inY, node.outX to node.outY).forEach { (hx, hy) ->
                    if (kotlin.math.hypot(hx - node.x, hy - node.y) > 0.0001f) {
                        val handle = local(spatial(hx, hy))
                        drawLine(color.copy(alpha = 0.7f), pt, handle, strokeWidth = 1.5.dp.toPx())
                        drawCircle(Color(0xFF15203A), 6.dp.toPx(), handle)
                        drawCircle(Color(0xFFFF84CC), 6.dp.toPx(), handle, style = Stroke(2.dp.toPx()))
                    }
                }
                // The selected node is drawn larger and in the overlay color; corner nodes are
                // squares, others circles, each with a small dark centre.
                val nodeSize = if (node.id == vm.selectedNode) 7.dp else 5.dp
                if (node.nodeKind == NodeKind.Corner) {
                    drawRect(if (node.id == vm.selectedNode) color else Color.White, Offset(pt.x - nodeSize.toPx(), pt.y - nodeSize.toPx()), Size(nodeSize.toPx() * 2, nodeSize.toPx() * 2))
                } else {
                    drawCircle(if (node.id == vm.selectedNode) color else Color.White, nodeSize.toPx(), pt)
                }
                drawCircle(Color(0xFF15203A), 2.dp.toPx(), pt)
            }
        } else if (vm.mode != "Nodes") {
            val bounds = MotionEditorGeometry.bounds(scene, obj, t)
            // Corners pass through the object's transform, so a rotated or scaled object gets a
            // turned quadrilateral, not an axis-aligned box.
            val corners = listOf(local(spatial(bounds.left, bounds.top)), local(spatial(bounds.right, bounds.top)), local(spatial(bounds.right, bounds.bottom)), local(spatial(bounds.left, bounds.bottom)))
            corners.indices.forEach { index ->
                drawLine(color, corners[index], corners[(index + 1) % 4], strokeWidth = 1.5.dp.toPx())
                drawCircle(Color(0xFF15203A), 6.dp.toPx(), corners[index])
                drawCircle(color, 6.dp.toPx(), corners[index], style = Stroke(2.dp.toPx()))
            }
            // Rotation handle sits 42dp outward from the top edge, away from the bounds centre.
            val top = (corners[0] + corners[1]) / 2f
            // Same construction as the rotation hit test in the gesture handler; if either
            // changes, the other must follow or the handle will not respond where it is drawn.
            val handle = top + ((top - local(spatial(bounds.centerX(), bounds.centerY()))) / kotlin.math.max(local(spatial(bounds.centerX(), bounds.centerY())).let { kotlin.math.hypot(top.x - it.x, top.y - it.y) }, 1f)) * 42.dp.toPx()
            drawLine(color, top, handle, strokeWidth = 1.5.dp.toPx())
            drawCircle(Color(0xFF15203A), 9.dp.toPx(), handle)
            // An open 285° arc starting at 35° marks the handle.
            drawArc(color, 35f, 285f, false, Offset(handle.x - 6.dp.toPx(), handle.y - 6.dp.toPx()), Size(12.dp.toPx(), 12.dp.toPx()), style = Stroke(2.dp.toPx()))
            // The pivot is shown as a cross 16dp across.
            val pivot = local(spatial(obj.pivotX, obj.pivotY))
            drawLine(Color(0xFFFF84CC), pivot - Offset(8.dp.toPx(), 0f), pivot + Offset(8.dp.toPx(), 0f), strokeWidth = 1.5.dp.toPx())
            drawLine(Color(0xFFFF84CC), pivot - Offset(0f, 8.dp.toPx()), pivot + Offset(0f, 8.dp.toPx()), strokeWidth = 1.5.dp.toPx())
        }
    }
}
