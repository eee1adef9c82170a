package app.altatra.canvas

/**
 * Combines the caller's key with the item at index i.
 */
private class GradientRowKey(private val key: (Int, Any?) -> Any, private val items: List<Any?>) : (Int) -> Any { override fun invoke(i: Int) = key(i, items[i]) }
