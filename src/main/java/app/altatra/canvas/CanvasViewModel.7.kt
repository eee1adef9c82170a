package app.altatra.canvas

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Matrix
import android.graphics.RectF
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.ink.strokes.StrokeInput
import androidx.lifecycle.AndroidViewModel
import app.altatra.brushes.BrushCatalog
import app.altatra.doc.Mark
import app.altatra.doc.TextFont
import app.altatra.engine.Easing
import app.altatra.engine.Geometry
import app.altatra.engine.Pt
import app.altatra.engine.Similarity
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.max
import kotlin.math.sqrt

class CanvasViewModel(application: Application) : AndroidViewModel(application) {
    private var lassoAnchor: Pt? = null
    private var lassoRectangle = false
    private var lassoLayer = 0L
    private var lassoFrame = 0L
    /** Bumped on cancel so a deferred lasso finish can tell it has gone stale. */
    private var lassoGeneration = 0L
    private val lassoPoints = mutableStateListOf<Pt>()
    var viewW = 0f
    var viewH = 0f
    var insets = FloatArray(4)

    private var reelGuideState by mutableStateOf(false)

    var reelGuide: Boolean
        get() = reelGuideState
        set(value) {
            reelGuideState = value
            // Stored per drawing.
            animPrefs.edit().putBoolean("guide-${meta.id}", value).apply()
        }

    /** Insert an emoji sticker at the view centre and hand it over selected. */
    fun addSticker(emoji: String) {
        commitSelection()
        val (sx, sy) = viewport.toWorld(
            insets[0] + (viewW - insets[0] - insets[2]) / 2f,
            insets[1] + (viewH - insets[1] - insets[3]) / 2f,
        )
        // Clamp the centre into the page so the sticker lands inside it; the text
        // baseline then sits a little below that centre.
        val fontSize = minOf(meta.width, meta.height) * .2f
        val half = fontSize / 2
        // With half set to a tenth of the shorter side, the range is never empty for non-negative
        // page sizes.
        val x = sx.coerceIn(half, meta.width - half)
        val y = sy.coerceIn(half, meta.height - half) + fontSize * .35f
        val mark = Mark.Text(
            activeLayerId, emoji, x, y, fontSize, -viewport.rotation.toDegrees(),
            0xFF000000.toInt(), TextFont.Bold, frame = newMarkFrame(),
        )
        edit { history.add(listOf(mark)) }
        tool = Tool.Lasso
        selection = setOf(mark)
        selectionMatrix = Matrix()
        award("sticker")
    }

    private val toolPrefs: SharedPreferences by lazy {
        getApplication<Application>().getSharedPreferences("tools", Context.MODE_PRIVATE)
    }

    private var rectSelectState by mutableStateOf(
        toolPrefs.getBoolean("rectangle", false),
    )

    /** Rectangle selection mode, remembered between uses. Freehand lasso is the default. */
    var rectSelect: Boolean
        get() = rectSelectState
        set(value) {
            rectSelectState = value
            toolPrefs.edit().putBoolean("rectangle", value).apply()
        }

    /** Explains a failed or empty lasso; null when there is nothing to say. */
    var selectionHint by mutableStateOf<String?>(null)
    private set

    /** Abandon a lasso in progress. */
    fun cancelLasso() {
        lassoGeneration++
        lassoAnchor = null
        lassoPoints.clear()
        selectionHint = null
    }
    fun lassoStart(screen: Offset2) {
        // Cancelling first bumps the generation, so a finish still waiting on an earlier lasso is
        // discarded.
        cancelLasso()
        commitSelection()
        val p = worldPt(screen)
        lassoAnchor = p
        // The mode is fixed when the drag starts, so toggling rectSelect during a drag does not
        // change the shape.
        lassoRectangle = rectSelect
        lassoLayer = activeLayerId
        lassoFrame = currentFrame
        lassoPoints += p
    }

    fun lassoAdd(screen: Offset2) {
        val anchor = lassoAnchor ?: return
        val p = worldPt(screen)
        // Skip points that map to infinity or NaN.
        if (!p.x.isFinite() || !p.y.isFinite()) return
        if (lassoRectangle) {
            lassoPoints.clear()
            // In rectangle mode the path is always rebuilt as the four corners spanned by the
            // anchor and the current point.
            lassoPoints += listOf(anchor, Pt(p.x, anchor.y), p, Pt(anchor.x, p.y))
            return
        }
        // A point is kept only when it is at least one screen pixel from the previous one, which
        // limits path size at any zoom.
        if (Geometry.distance(lassoPoints.last(), p) * viewport.scale >= 1f) lassoPoints += p
    }

    fun flipSelection(horizontal: Boolean) {
        val m = selectionMatrix ?: return
        val bounds = selectionBounds() ?: return
        val flipped = Matrix(m).also {
            it.postScale(
                if (horizontal) -1f else 1f,
                if (horizontal) 1f else -1f,
                bounds.centerX(),
                bounds.centerY(),
            )
        }
        selectionMatrix = flipped
    }

    fun lassoFinish() {
        val path = lassoPoints.toList()
        // The generation, layer and frame are captured before the state is cleared, so a deferred
        // finish still checks against the values from when the lasso started.
        val generation = lassoGeneration
        val layer = lassoLayer
        val frame = lassoFrame
        lassoPoints.clear()
        lassoAnchor = null
        // Eight screen pixels, converted to world units, is the smallest lasso that counts.
        if (!Geometry.validLasso(path, 8f / viewport.scale)) {
            selectionHint =
                "Draw a loop around the marks you want to select"
            return
        }
        finishLasso(path, generation, layer, frame)
    }

    /** Selects the marks of [layer] in [frame] that lie inside [poly]. Does nothing if the
     *  lasso went stale, and retries later if a pending effect edit has to land first. */
    private fun finishLasso(poly: List<Pt>, generation: Long, layer: Long, frame: Long) {
        // A deferred retry calls this again with the same captured arguments. It is dropped if the
        // lasso was cancelled or the tool, layer or frame changed in the meantime. deferEffectEdit
        // returning true means the retry has been queued.
        if (generation != lassoGeneration || tool != Tool.Lasso ||
            activeLayerId != layer || currentFrame != frame ||
            deferEffectEdit { finishLasso(poly, generation, layer, frame) }
        ) return
        val l = layers.firstOrNull { it.id == layer }
        val picked = if (l?.visible == true) {
            frameMarks(frame).filter {
                it.layerId == layer && when (it) {
                    is Mark.Ink -> Geometry.majorityInside(
                        poly,
                        buildList {
                            val sample = StrokeInput()
                            for (i in 0 until it.stroke.inputs.size) {
                                it.stroke.inputs.populate(i, sample)
                                add(Pt(sample.x, sample.y))
                            }
                        },
                    )
                    is Mark.Text -> Geometry.contains(poly, Pt(it.x, it.y))
                    is Mark.Fill -> fillCenter(it)?.let { c -> Geometry.contains(poly, c) } == true
                }
            }.toSet()
        } else emptySet()
        selection = picked
        // An empty pick leaves no matrix, which turns off moving, flipping and tweening.
        selectionMatrix = if (picked.isEmpty()) null else Matrix()
        selectionHint =
            if (picked.isEmpty()) {
                "Nothing selected · try a larger loop on the active layer"
            } else null
    }

    /** World bounds of the selection; with [moved], the pending selection matrix is applied. */
    fun selectionBounds(moved: Boolean = true): RectF? {
        if (selection.isEmpty()) return null
        // The rectangle starts inverted so the first union sets it outright. If no mark adds
        // anything, it is returned still inverted.
        val bounds = RectF(Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE)
        fun add(x: Float, y: Float, r: Float) = bounds.union(x - r, y - r, x + r, y + r)
        val input = StrokeInput()
        for (m in selection) when (m) {
            is Mark.Ink -> for (i in 0 until m.stroke.inputs.size) {
                m.stroke.inputs.populate(i, input)
                // Effect brushes get a wider margin around each input.
                add(input.x, input.y, m.stroke.brush.size * if (BrushCatalog.get(m.brushId).effect != null) 2.5f else .5f)
            }
            is Mark.Text -> {
                val (w, h) = renderer.textSize(m)
                add(m.x, m.y, max(w, h) / 2)
            }
            is Mark.Fill -> fillBounds(m)?.let { add(it.left, it.top, 0f); add(it.right, it.bottom, 0f) }
        }
        // mapRect returns the axis-aligned box around the transformed rectangle, so a rotated
        // selection has looser bounds.
        if (moved) selectionMatrix?.mapRect(bounds)
        return bounds
    }

    /** Whether [screen] hits the selection bounds, with a touch margin. */
    fun isInSelection(screen: Offset2): Boolean {
        val bounds = selectionBounds() ?: return false
        val p = worldPt(screen)
        // Twenty-four screen pixels of touch slop, expressed in world units.
        val slop = 24f / viewport.scale
        return p.x in bounds.left - slop..bounds.right + slop &&
            p.y in bounds.top - slop..bounds.bottom + slop
    }

    fun moveSelection(dxScreen: Float, dyScreen: Float) {
        val m = selectionMatrix ?: return
        val delta = floatArrayOf(dxScreen, dyScreen)
        // mapVectors ignores translation, so only the scale and rotation of the view act on the
        // drag delta.
        screenToWorldMatrix().mapVectors(delta)
        selectionMatrix = Matrix(m).also { it.postTranslate(delta[0], delta[1]) }
    }

    fun transformSelection(panX: Float, panY: Float, zoom: Float, rotateRad: Float, pivotScreen: Offset2) {
        val m = selectionMatrix ?: return
        val pivot = worldPt(pivotScreen)
        val pan = floatArrayOf(panX, panY)
        screenToWorldMatrix().mapVectors(pan)
        selectionMatrix = Matrix(m).also {
            // The scale and rotation pivot on the gesture point in world space, and the pan is
            // applied after them.
            it.postScale(zoom, zoom, pivot.x, pivot.y)
            it.postRotate(rotateRad.toDegrees(), pivot.x, pivot.y)
            it.postTranslate(pan[0], pan[1])
        }
    }

    /** Bakes a pending transform into the marks as one history step and clears the selection. */
    fun commitSelection() {
        val m = selectionMatrix
        // An identity matrix moves nothing, so no history step is recorded for it.
        if (m != null && !m.isIdentity) {
            val moved = selection.associateWith { transformed(it, m) }
            edit { history.replace(moved) }
        }
        selection = emptySet()
        selectionMatrix = null
    }

    /** A moved selection whose marks all sit on the current frame can be tweened. */
    val canTween: Boolean
        get() {
            if (!animationMode || selection.isEmpty()) return false
            val m = selectionMatrix ?: return false
            if (m.isIdentity) return false
            // Tweening needs every selected mark on the current frame, not just some of them.
            return selection.all { it.frame == currentFrame }
        }

    /** Steps, easing and squash of the tween being previewed, or null. */
    var tweenPreview by mutableStateOf<Triple<Int, Easing, Boolean>?>(null)

    /** One matrix per tween step, from the original pose to the selection matrix. */
    private fun tweenPoses(steps: Int, easing: Easing, squash: Boolean): List<Matrix>? {
        val m = selectionMatrix ?: return null
        if (!canTween) return null
        val bounds = selectionBounds(false) ?: return null
        val values = FloatArray(9)
        m.getValues(values)
        // The sign of this 2×2 determinant shows whether the move mirrors the selection, and
        // sqrt(|det|) is its uniform scale. For example, scale 2 with any rotation gives det 4 and
        // scale 2, while a flip gives a negative det.
        val det = values[0] * values[4] - values[1] * values[3]
        val centre = floatArrayOf(bounds.centerX(), bounds.centerY())
        m.mapPoints(centre)
        val dx = centre[0] - bounds.centerX()
        val dy = centre[1] - bounds.centerY()
        val similarity = Similarity(
            dx, dy, atan2(values[3], values[0]), sqrt(abs(det)),
            bounds.centerX(), bounds.centerY(),
        )
        // When the centre does not move, atan2(0, 0) gives 0, so the squash runs along the x axis.
        val travelDeg = Math.toDegrees(atan2(dy.toDouble(), dx.toDouble())).toFloat()

        // Orientation-preserving moves interpolate as a similarity; a mirrored one
        // blends the matrix entries from the identity instead.
        fun matrixAt(t: Float): Matrix {
            if (det > 0f) {
                val s = similarity.at(t)
                return Matrix().also {
                    // This reorders the similarity values into the row-major 3×3 layout that
                    // Matrix.setValues expects, with a fixed bottom row of 0, 0, 1.
                    it.setValues(floatArrayOf(s[0], s[2], s[4], s[1], s[3], s[5], 0f, 0f, 1f))
                }
            }
            val identity = floatArrayOf(1f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 1f)
            return Matrix().also {
                // Each entry is blended linearly from the identity, so t = 0 is the identity and t
                // = 1 is the full selection matrix.
                it.setValues(FloatArray(9) { i -> identity[i] + (values[i] - identity[i]) * t })
            }
        }

        // Stretches the pose along the direction of travel, keeping its area.
        fun deformed(pose: Matrix, stretch: Float): Matrix {
            val c = floatArrayOf(bounds.centerX(), bounds.centerY())
            pose.mapPoints(c)
            return Matrix(pose).also {
                it.postRotate(-travelDeg, c[0], c[1])
                // The scale is stretch along the travel direction and 1/stretch across it, so the
                // product is 1 and the area is unchanged. The rotations around it align the scale
                // axis with the direction of travel.
                it.postScale(stretch, 1f / stretch, c[0], c[1])
                it.postRotate(travelDeg, c[0], c[1])
            }
        }

        val n = steps.toFloat()
        val poses = (1..steps).map { i ->
            val t = easing.apply(i / n)
            var pose = matrixAt(t)
            if (squash && i != steps) {
                // Stretch grows with how far this step moves in eased time. With linear easing and
                // 4 steps, each step covers 0.25, so 0.25 × 4 × 0.28 = 0.28 and the stretch is
                // 1.28. The result always lies in 1..1.45, and the last step is never stretched.
                pose = deformed(pose, ((t - easing.apply((i - 1) / n)) * n * .28f).coerceIn(0f, .45f) + 1f)
            }
            pose
        }
        if (!squash) return poses
        // Squash into the final pose before settling on it.
        return poses.dropLast(1) + deformed(poses.last(), .72f) + poses.last()
    }

    /** The path of the selection centre through the previewed tween. */
    fun tweenPath(): List<Pair<Float, Float>> {
        val (steps, easing, squash) = tweenPreview ?: return emptyList()
        val bounds = selectionBounds(false) ?: return emptyList()
        val poses = tweenPoses(steps, easing, squash) ?: return emptyList()
        // The path starts at the untransformed centre, then adds one point per pose.
        return listOf(bounds.centerX() to bounds.centerY()) + poses.map { pose ->
            val c = floatArrayOf(bounds.centerX(), bounds.centerY())
            pose.mapPoints(c)
            c[0] to c[1]
        }
    }

    /** The selection drawn at every previewed in-between pose. */
    fun tweenGhosts(): List<List<Mark>> {
        val (steps, easing, squash) = tweenPreview ?: return emptyList()
        val poses = tweenPoses(steps, easing, squash) ?: return emptyList()
        val marks = selection.toList()
        // The final pose is the selection itself, so it gets no ghost.
        return poses.dropLast(1).map { pose -> marks.map { transformed(it, pose) } }
    }
}
