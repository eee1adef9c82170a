/*
 * Stateless singleton that maps any value to null, needing no construction.
 */
package app.altatra.motion

/**
 * Returns null for every value, so all entries share one content type.
 */
internal object MotionProjectsNullContentType : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? = null
}
