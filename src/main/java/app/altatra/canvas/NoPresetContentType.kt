package app.altatra.canvas

// Default content type for list items: every item maps to null.
private object NoPresetContentType : (Any?) -> Any? {
    /**
     * A constant null puts all items in one content type.
     */
    override fun invoke(unused: Any?): Any? = null
}
