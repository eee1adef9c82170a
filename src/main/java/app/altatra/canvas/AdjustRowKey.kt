/*
 * Maps each row index i to key(i, items[i]), the key of that item.
 */
package app.altatra.canvas

private class AdjustRowKey(private val key: (Int, Any?) -> Any, private val items: List<Any?>) : (Int) -> Any { override fun invoke(i: Int) = key(i, items[i]) }
