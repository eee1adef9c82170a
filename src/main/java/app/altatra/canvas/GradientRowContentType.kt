package app.altatra.canvas

/**
 * Same as the adjust row: bounds check only, with a null content type.
 */
private class GradientRowContentType(private val items: List<Any?>) : (Int) -> Any? { override fun invoke(i: Int): Any? { items[i]; return null } }
