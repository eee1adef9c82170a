package app.altatra.canvas

import android.graphics.Typeface

import androidx.ink.strokes.MutableStrokeInputBatch
import androidx.ink.strokes.Stroke
import androidx.ink.strokes.StrokeInput

import app.altatra.DebugFaults
import app.altatra.doc.DocRenderer
import app.altatra.doc.EffectDraft
import app.altatra.doc.Layer
import app.altatra.doc.Mark
import app.altatra.doc.PixelPatch
import app.altatra.doc.TextFont

/** The marks an effect should persist, built from its draft at a commit: the main
 *  ink stroke, plus one copy mapped through each of the draft's mirror matrices,
 *  all placed atop as the draft says. A raster effect instead renders those strokes
 *  and lowers to a single pixel patch. */
internal fun CanvasViewModel.buildEffectMarks(draft: EffectDraft): List<Mark> {
  DebugFaults.check("effect-commit")
  // A snapped stroke replaces the drawn one and drops the stabilizer.
  var effectStroke = draft.completed ?: draft.stroke.finish()
  val snapped = if (draft.snap) snapped(effectStroke, draft.stroke.spec.id) else null
  if (snapped != null) effectStroke = snapped
  val stab = if (snapped != null) -1 else draft.stabilizer
  val mainMark = Mark.Ink(draft.layerId, draft.stroke.spec.id, effectStroke, draft.frame, false, stab)
  // Sized for the main stroke plus one copy per mirror.
  val marks = ArrayList<Mark>(1 + draft.mirrors.size)
  marks += mainMark
  for (m in draft.mirrors) {
    // Map every input point of the stroke through the mirror matrix.
    val batch = MutableStrokeInputBatch()
    // One input is reused; populate overwrites it for each point.
    val input = StrokeInput()
    for (i in 0 until effectStroke.inputs.size) {
      effectStroke.inputs.populate(i, input)
      // mapPoints works in place, so each point gets a fresh array.
      val pt = floatArrayOf(input.x, input.y)
      m.mapPoints(pt)
      // Time and pressure are kept, so each mirrored copy matches the main stroke's dynamics.
      batch.add(input.toolType, pt[0], pt[1], input.elapsedTimeMillis, pressure = input.pressure)
    }
    marks += Mark.Ink(draft.layerId, draft.stroke.spec.id, Stroke(effectStroke.brush, batch), draft.frame, false, stab)
  }
  if (draft.raster) {
    // Main and mirrored strokes all flatten into one bitmap at document size; only ink is drawn,
    // so any typeface serves.
    val bmp = DocRenderer { _: TextFont -> Typeface.DEFAULT }.renderBitmap(
      meta.width, meta.height,
      listOf(Layer(draft.layerId, "paint")), marks, 1f, null)
    return listOf(PixelPatch.take(draft.layerId, bmp, 1f, draft.frame, draft.atop))
  }
  // Every mark built above is Mark.Ink, so the cast holds; atop is only applied here.
  return marks.map {
    val ink = it as Mark.Ink
    Mark.Ink(ink.layerId, ink.brushId, ink.stroke, ink.frame, draft.atop, ink.stabilizer)
  }
}
