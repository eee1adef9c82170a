package app.altatra

import app.altatra.engine.SafeFile
import java.io.File
import java.io.IOException

internal object DebugFaults {
  @Volatile private var activeSet = emptySet<String>()

  val active: Set<String> get() = activeSet

  /** Keeps the faults named in [spec] (comma-separated, e.g. "save-write,export"); null clears them. */
  fun install(spec: String?) {
    activeSet = spec.orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }.toSet()
    // Saves and music writes reach injectFailure through SafeFile's fault hook.
    SafeFile.fault = if (activeSet.isEmpty()) null else ::injectFailure
  }

  /** Throws when a fault is active for [stage], such as "export" or "effect-commit". */
  fun check(stage: String) {
    if (stage in activeSet) throw IOException("Injected failure: $stage")
  }

  // Throws when a fault is active for the target's kind (music files or a save stage).
  private fun injectFailure(stage: String, target: File) {
    // Any file whose name starts with "music" counts as music at every stage; other files are
    // keyed per stage, as in "save-move".
    val kind = if (target.name.startsWith("music")) "music" else "save-$stage"
    if (kind in activeSet || (kind == "music" && stage == "move" && "music" in activeSet)) {
      throw IOException("Injected failure: $kind")
    }
  }
}
