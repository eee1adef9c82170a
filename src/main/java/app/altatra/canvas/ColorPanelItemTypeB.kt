/*
 * Maps a lazy-list index to the content-type function's result for that item.
 */
package app.altatra.canvas

class ColorPanelItemTypeB(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
