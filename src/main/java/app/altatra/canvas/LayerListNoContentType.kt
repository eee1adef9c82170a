package app.altatra.canvas

/** Default LazyColumn `contentType` lambda (shared instance): no content type. */
object LayerListNoContentType : (Any?) -> Nothing? { override fun invoke(o: Any?): Nothing? = null }
