package app.altatra.canvas

import app.altatra.doc.Layer

/** LazyColumn `key` lambda: maps an item index to the key of the layer at that index. */
class LayerListKey(
    private val key: (Layer) -> Any,
    private val items: List<Layer>,
) : (Int) -> Any {
    /**
     * Keys must be unique within the list, or LazyColumn throws; [key] decides that, not this
     * wrapper.
     */
    override fun invoke(i: Int): Any = key(items[i])
}
