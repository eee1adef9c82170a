/*
 * Maps a list index to a content type; every index yields null.
 */
package app.altatra.home

class DrawingItemContentType(
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = items[index]?.let { null }
}
