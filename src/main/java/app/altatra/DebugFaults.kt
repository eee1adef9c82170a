package app.altatra

import java.io.File
import java.io.IOException

internal object DebugFaults {
  @Volatile private var activeSet = emptySet<String>()

  val active: Set<String> get() = activeSet

  fun install(spec: String) {}

  fun check(stage: String) {}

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
