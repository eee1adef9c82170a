/*
 * Adapts an index-and-item key function into an index-only key lookup over a fixed list.
 */
package app.altatra.home

class ListItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any>,
) : Function1<Int, Any> {
    /**
     * Looks up the item at idx and passes both to key; an out-of-range idx throws.
     */
    override operator fun invoke(idx: Int): Any = key(idx, items[idx])
}
