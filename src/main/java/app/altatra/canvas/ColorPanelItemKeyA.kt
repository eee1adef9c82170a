/*
 * Maps a lazy-list index to the key function's result for that item.
 */
package app.altatra.canvas

class ColorPanelItemKeyA(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = key(items[i])
}
