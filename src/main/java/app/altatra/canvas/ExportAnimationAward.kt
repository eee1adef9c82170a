/*
 * Grants the "animator" award and then the "show-off" award.
 */
package app.altatra.canvas

internal suspend fun CanvasViewModel.exportAnimationAward() {
    award("animator")
    award("show-off")
}
