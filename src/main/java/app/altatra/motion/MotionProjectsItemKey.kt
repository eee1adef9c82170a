/*
 * Returns the per-item key for the item at an index; that key may be null.
 */
package app.altatra.motion

/**
 * Adapts a per-item key function to index lookups; index must be within items.
 */
internal class MotionProjectsItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
