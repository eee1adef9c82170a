package app.altatra.canvas

/** Swap in freshly imported music (replacing any track): analyse its beats,
 *  stop playback, and enter animation mode with the timeline expanded. */
internal fun CanvasViewModel.applyImportedMusic(pcm: ShortArray, name: String, key: String) {
  musicPcm = pcm; musicName = name; musicKey = key
  // Beats are found from the new PCM, so the fields must be set first; preparation restarts.
  findBeats(); musicPrepared = false; playFrame = null
  sound.stopMusic()
  animationMode = true; timelineCollapsed = false
  changed()
}
