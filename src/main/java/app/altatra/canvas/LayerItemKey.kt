package app.altatra.canvas

import app.altatra.doc.Layer

/** LazyColumn `key` lambda: maps an item index to the key of the layer at that index. */
class LayerItemKey(
    private val key: (Layer) -> Any,
    private val items: List<Layer>,
) : (Int) -> Any {
    /**
     * Indexes the captured list directly, so an index past its end throws; the list must match the
     * item count given to LazyColumn.
     */
    override fun invoke(i: Int): Any = key(items[i])
}
