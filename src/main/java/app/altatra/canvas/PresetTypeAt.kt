/*
 * Maps a lazy list index to the content type of that preset.
 */
package app.altatra.canvas

private class PresetTypeAt(
    private val items: List<BrushPreset>,
    private val contentType: (BrushPreset) -> Any?,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
