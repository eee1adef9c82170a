package app.altatra.motion

/**
 * Returns null for every value, so no item gets a custom key.
 */
internal object NoItemKey : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? = null
}
