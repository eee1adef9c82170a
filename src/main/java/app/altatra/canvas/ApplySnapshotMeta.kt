package app.altatra.canvas

import app.altatra.doc.DocSnapshot

/** A save succeeded: clear the error and, if the saved drawing is still the open
 *  one, take over its modified time. */
internal fun CanvasViewModel.applySnapshotMeta(snap: DocSnapshot) {
  saveError = null
  // A save may finish after another drawing opened; its time must not leak there.
  if (meta.id == snap.meta.id) meta = meta.copy(modifiedMs = snap.meta.modifiedMs)
}
