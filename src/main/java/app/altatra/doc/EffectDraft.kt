package app.altatra.doc

import android.graphics.Matrix
import androidx.ink.strokes.Stroke
import app.altatra.brushes.WetEffectStroke

/** A brush effect stroke in progress. */
data class EffectDraft(
    val stroke: WetEffectStroke,
    val layerId: Long,
    val frame: Long,
    val atop: Boolean,
    val stabilizer: Int,
    val mirrors: List<Matrix>,
    val snap: Boolean = false,
    val raster: Boolean = false,
    val completed: Stroke? = null,
)
