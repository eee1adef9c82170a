package app.altatra.canvas

/** Store the imported music for the open drawing.
 *  @return its key. */
internal suspend fun CanvasViewModel.saveImportedMusic(pcm: ShortArray): String =
    store.saveMusic(meta.id, pcm)
