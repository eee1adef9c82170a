package app.altatra.canvas

import app.altatra.doc.Layer

/** LazyColumn `contentType` lambda: maps an item index to the content type of the layer at that index. */
class LayerItemContentType(
    private val contentType: (Layer) -> Any?,
    private val items: List<Layer>,
) : (Int) -> Any? {
    /**
     * A null result from [contentType] means the item has no content type, so it only reuses
     * compositions from other untyped items.
     */
    override fun invoke(i: Int): Any? = contentType(items[i])
}
