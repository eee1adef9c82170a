package app.altatra.canvas

/** Persisting the save failed: tell the user, noting that the drawing is still
 *  open on screen. */
internal fun CanvasViewModel.showSaveError() {
  // Stored, not thrown; the next successful save clears it.
  saveError = "Couldn't save your drawing. It's still open here, so nothing is lost yet."
}
