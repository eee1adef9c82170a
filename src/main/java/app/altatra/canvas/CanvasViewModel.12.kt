package app.altatra.canvas

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import app.altatra.doc.Mark
import app.altatra.engine.SymmetryMode

/**
 * Being an AndroidViewModel, it keeps the application context and survives configuration changes.
 */
class CanvasViewModel(application: Application) : AndroidViewModel(application) {

    // Settings of the ink gesture being drawn.
    private data class InkGesture(
        val layer: Long,
        val frame: Long,
        val brushId: String,
        val symmetry: SymmetryMode,
        val atop: Boolean,
        val smoothing: Int,
        val snap: Boolean = false,
        val raster: Boolean = false,
    )

    // An in-flight whole-frame stroke-erase and the marks it has hit so far.
    private class WholeErase(val layer: Long, val frame: Long, val half: Float) {
        var cancelled = false
        /**
         * Held in Compose state so a composable that reads the hit set recomposes when a new set
         * is assigned; mutating the set in place would not notify readers.
         */
        var hits by mutableStateOf<Set<Mark>>(emptySet())
    }

}
