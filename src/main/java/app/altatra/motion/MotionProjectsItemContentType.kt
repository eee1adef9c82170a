/*
 * Reads the item at an index and returns whatever the per-item content-type function gives for it.
 */
package app.altatra.motion

/**
 * Adapts a per-item content type to index lookups; index must be within items.
 */
internal class MotionProjectsItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
