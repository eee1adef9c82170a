/*
 * Applies a per-item content-type function to items[index] in the reference list.
 */
package app.altatra.motion

class MotionReferenceItemContentType(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<app.altatra.engine.MotionObject>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
