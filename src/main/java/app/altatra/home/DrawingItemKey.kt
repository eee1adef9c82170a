/*
 * Maps an index to a key by passing index and item to key.
 */
package app.altatra.home

class DrawingItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
