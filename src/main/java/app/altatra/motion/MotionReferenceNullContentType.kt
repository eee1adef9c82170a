package app.altatra.motion

// Default content type: every item gets null.
object MotionReferenceNullContentType : Function1<Any?, Nothing?> {
    /**
     * Returns null for any item, so all rows share one content type.
     */
    override fun invoke(item: Any?) = null
}
