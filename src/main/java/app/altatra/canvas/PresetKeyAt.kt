/*
 * Maps a lazy list index to the key of that item's preset.
 */
package app.altatra.canvas

private class PresetKeyAt(
    private val items: List<BrushPreset>,
    private val key: (BrushPreset) -> Any?,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = key(items[i])
}
