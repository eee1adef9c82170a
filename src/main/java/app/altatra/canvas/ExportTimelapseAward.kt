/*
 * Grants the "show-off" award alone, without the "animator" award.
 */
package app.altatra.canvas

internal suspend fun CanvasViewModel.exportTimelapseAward() {
    award("show-off")
}
