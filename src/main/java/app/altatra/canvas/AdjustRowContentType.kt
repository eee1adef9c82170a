/*
 * Maps every row index to a null content type, after reading items[i].
 */
package app.altatra.canvas

private class AdjustRowContentType(private val items: List<Any?>) : (Int) -> Any? { override fun invoke(i: Int): Any? { items[i]; return null } }
