/*
 * Checks an index against the list and returns null for it, one shared type for every row.
 */
package app.altatra.home

class ListItemType(
    private val items: List<Any>,
) : Function1<Int, Any?> {
    override operator fun invoke(idx: Int): Any? {
        // The read keeps the bounds check for idx; every item reports the same null type.
        items[idx]
        return null
    }
}
