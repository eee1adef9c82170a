/*
 * Applies a per-item key function to items[index] in the reference list.
 */
package app.altatra.motion

class MotionReferenceItemKey(
    private val key: Function1<Any?, Any>,
    private val items: List<app.altatra.engine.MotionObject>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
