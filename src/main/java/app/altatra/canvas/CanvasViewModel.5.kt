package app.altatra.canvas

import android.app.Application
import android.graphics.Matrix
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.ink.brush.InputToolType
import androidx.ink.geometry.Box
import androidx.ink.geometry.ImmutableBox
import androidx.ink.geometry.ImmutableVec
import androidx.ink.strokes.Stroke
import androidx.lifecycle.AndroidViewModel
import app.altatra.brushes.BrushCatalog
import app.altatra.brushes.WetEffectStroke
import app.altatra.doc.DocRenderer
import app.altatra.doc.EffectDraft
import app.altatra.doc.Layer
import app.altatra.doc.Mark
import app.altatra.doc.mapped
import app.altatra.engine.History
import kotlin.collections.ArrayDeque
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin

class CanvasViewModel(application: Application) : AndroidViewModel(application) {
  private val renderer = DocRenderer(application, meta.undoCap)
  private val history = History<Mark>(maxDepth = 20)

  private val layers = mutableStateListOf<Layer>()
  private val recentColors = mutableStateListOf<Int>()

  private val inkGestures = ArrayDeque<InkGesture>()
  private val pendingEffects = mutableStateListOf<EffectDraft>()
  private var activeErase: WholeErase? = null
  private val eraseSessions = mutableStateListOf<WholeErase>()
  var erasePreviewRevision by mutableIntStateOf(0)
    private set

  /** Staged whole-object erase: the marks hit so far are collected before commit. */
  private class WholeErase(val layer: Long, val frame: Long, val half: Float) {
    var cancelled = false
    var hits by mutableStateOf<Set<Mark>>(emptySet())
  }

  /**
   * Commits finished ink strokes to history. With [fromGesture] each stroke takes its
   * drawing context from the queued gestures, otherwise from the current tool state.
   */
  private fun commitStrokes(strokes: List<Stroke>, fromGesture: Boolean) {
    // Snapped marks mapped to the raw marks they were snapped from.
    val snapOriginals = LinkedHashMap<Mark, Mark>()
    val added = strokes.flatMap { raw ->
      val ctx = (if (fromGesture) inkGestures.removeFirstOrNull() else null) ?: inkContext()
      val normalised = if (ctx.snap) snapped(raw, ctx.brushId) else null
      val stroke = normalised ?: raw
      // Snapped strokes are committed with smoothing -1, while their raw originals keep the
      // context's smoothing.
      val smoothing = if (normalised != null) -1 else ctx.smoothing
      val copies = ctx.symmetry.copies(meta.width, meta.height)
      if (ctx.raster) {
        // Each symmetry copy becomes an affine matrix built from the images of the unit points.
        val wet = WetEffectStroke(BrushCatalog.get(ctx.brushId), stroke.brush, InputToolType.STYLUS)
        val affines = copies.map { f ->
          val o = f(0f, 0f); val x = f(1f, 0f); val y = f(0f, 1f)
          Matrix().apply {
            setValues(floatArrayOf(x.first - o.first, y.first - o.first, o.first,
              x.second - o.second, y.second - o.second, o.second, 0f, 0f, 1f))
          }
        }
        EffectDraft(wet, ctx.layer, ctx.frame, ctx.atop, smoothing, affines,
          flow = true, alignWith = stroke).also { d ->
          pendingEffects += d
          queueEffectCommit(d)
        }
        // Raster strokes go through the pending effect, not history, so they add no marks here.
        emptyList()
      } else {
        // The stroke plus one mapped copy per symmetry transform.
        val added = listOf(Mark.Ink(ctx.layer, ctx.brushId, stroke, ctx.frame, ctx.atop, smoothing)) +
            copies.map { f ->
              Mark.Ink(ctx.layer, ctx.brushId, Stroke(stroke.brush, stroke.inputs.mapped(f)),
                ctx.frame, ctx.atop, smoothing)
            }
        if (normalised != null) {
          val originals = listOf(Mark.Ink(ctx.layer, ctx.brushId, raw, ctx.frame, ctx.atop,
            ctx.smoothing)) +
              copies.map { f ->
                Mark.Ink(ctx.layer, ctx.brushId, Stroke(raw.brush, raw.inputs.mapped(f)),
                  ctx.frame, ctx.atop, ctx.smoothing)
              }
          // Snapped marks and originals are built in the same order, so zipping pairs each snapped
          // copy with its own raw copy.
          added.zip(originals).forEach { (o, s) -> snapOriginals[o] = s }
        }
        added
      }
    }
    // Reselect the current color unless it already heads the recent colors.
    if (recentColors.firstOrNull() != color) selectColor(color)
    // History and shape originals are updated in one edit; nothing is recorded when every stroke
    // went to effects.
    if (added.isNotEmpty()) edit { history.add(added); setShapeOriginals(snapOriginals) }
  }

  /** Start a staged whole-object erase at the eraser's size and the displayed frame. */
  fun beginWholeErase() {
    // Any previous session is marked cancelled first, so its staged hits can never be committed
    // later.
    cancelWholeErase()
    // The half-size is fixed at start so one gesture erases at a constant size; it is kept at
    // least 0.5 so the step division stays finite.
    val session = WholeErase(activeLayerId, displayFrame, (eraserSize * sizeScale / 2f).coerceAtLeast(0.5f))
    eraseSessions += session
    activeErase = session
  }

  /** Cancels the active erase session so it can no longer commit its hits. */
  fun cancelWholeErase() {
    activeErase?.let { it.cancelled = true; eraseSessions -= it; erasePreviewRevision++ }
    activeErase = null
  }
  fun finishWholeErase() {
    val session = activeErase ?: return
    // Cleared before committing so a deferred commit cannot be finished twice through this
    // session.
    activeErase = null
    commitWholeErase(session)
  }
  private fun commitWholeErase(session: WholeErase) {
    // Checked again because a commit deferred behind an effect edit may run after the session was
    // cancelled.
    if (session.cancelled) return
    // When an effect edit is pending, the whole commit is replayed later with the same session.
    if (deferEffectEdit { commitWholeErase(session) }) return
    if (session.hits.isNotEmpty()) edit { history.removeWhere { it in session.hits } }
    eraseSessions -= session
    erasePreviewRevision++
  }

  fun eraseAt(screenX: Float, screenY: Float) =
    eraseSegment(Offset2(screenX, screenY), Offset2(screenX, screenY))

  fun eraseSegment(from: Offset2, to: Offset2) {
    val (ax, ay) = viewport.toWorld(from.x, from.y)
    val (bx, by) = viewport.toWorld(to.x, to.y)
    val session = activeErase
    eraseResolved(ax, ay, bx, by, session, session?.layer ?: activeLayerId,
      session?.frame ?: displayFrame,
      session?.half ?: (eraserSize * sizeScale / 2f).coerceAtLeast(0.5f))
  }

  /**
   * Erases the marks on [layer] visible in [frame] that the segment from (ax, ay) to
   * (bx, by) touches, swept with boxes of half-size [half]. With a [session] the hits
   * are staged on it instead of removed.
   */
  private fun eraseResolved(ax: Float, ay: Float, bx: Float, by: Float, session: WholeErase?,
                            layer: Long, frame: Long, half: Float) {
    if (session != null && session.cancelled) return
    // Deferred calls replay with world coordinates already resolved, so a later viewport change
    // does not move the erase.
    if (deferEffectEdit { eraseResolved(ax, ay, bx, by, session, layer, frame, half) }) return
    // Non-finite coordinates cannot be erased against; skip them.
    if (ax.isNaN() || ay.isNaN() || bx.isNaN() || by.isNaN() ||
      !ax.isFinite() || !ay.isFinite() || !bx.isFinite() || !by.isFinite()) return
    val dx = bx - ax; val dy = by - ay
    // One step per half-size of travel, capped at 8192 steps.
    val n = ceil(hypot(dx, dy) / half).toInt().coerceIn(1, 8192)
    val boxes = ArrayList<Box>()
    for (i in 0..n) {
      val t = i.toFloat() / n
      val side = 2f * half
      boxes.add(ImmutableBox.fromCenterAndDimensions(ImmutableVec(ax + dx * t, ay + dy * t), side, side))
    }
    // A stroke counts as hit when any eraser box covers some of it.
    val threshold = 0f
    val targets = ArrayList<Mark>()
    for (m in history.current) {
      if (!m.visibleIn(frame)) continue
      if (m.layerId != layer) continue
      when (m) {
        is Mark.Ink -> if (boxes.any { m.stroke.shape.computeCoverageIsGreaterThan(it, threshold) }) targets.add(m)
        is Mark.Text -> {
          // Each sample point, rotated into the text's frame, against its measured box
          // grown by the eraser half-size.
          val (tw, th) = renderer.textSize(m)
          val hit = (0..n).any { i ->
            val t = i.toFloat() / n
            val vx = ax + dx * t - m.x; val vy = ay + dy * t - m.y
            // Degrees to radians, negated to undo the text's rotation.
            val a = -m.rotation * 0.017453292f
            val lx = cos(a) * vx - sin(a) * vy; val ly = sin(a) * vx + cos(a) * vy
            // The box is grown by half on each side, matching the square eraser boxes used for
            // ink.
            abs(lx) < tw / 2f + half && abs(ly) < th / 2f + half
          }
          if (hit) targets.add(m)
        }
        is Mark.Fill -> Unit   // fills are not erased by the eraser
      }
    }
    val set = targets.toSet()
    if (set.isNotEmpty()) {
      // Staged hits accumulate across segments; the revision bump lets previews redraw.
      if (session != null) { session.hits = session.hits + set; erasePreviewRevision++ }
      else edit { history.removeWhere { it in set } }
    }
  }

  /** Picks the rendered color under a screen point of the drawing and selects it. */
  fun pickAt(screenX: Float, screenY: Float) {
    if (deferEffectEdit { pickAt(screenX, screenY) }) return
    val (x, y) = viewport.toWorld(screenX, screenY)
    // Points outside the document bounds pick nothing.
    if (x < 0 || y < 0 || x > meta.width || y > meta.height) return
    selectColor(renderer.pick(x, y, meta.width, meta.height, layers.toList(), frameMarks(),
      meta.paper))
  }
}
