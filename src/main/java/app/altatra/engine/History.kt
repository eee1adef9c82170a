package app.altatra.engine

/**
 * Undo/redo for any edit history: a stack of granular [Edit] records.
 * Each mutation is applied to [current] *and* pushed as an edit;
 * [undo] reverses it, [redo] re-applies it, and a fresh mutation clears
 * the redo stack. [batch] groups several mutations into one undo step so
 * "apply to all" is a single Undo.
 *
 * Index-based (not identity-based) so edits replay correctly even with
 * duplicate-valued items — every removal captures the index it was taken
 * from and is re-inserted there on undo.
 */
class History<T> {
    sealed interface Edit<out T> {
        data class Add<T>(val items: List<T>) : Edit<T>
        data class Remove<T>(val removed: List<IndexedValue<T>>) : Edit<T>
        data class Replace<T>(val before: List<IndexedValue<T>>, val after: List<T>) : Edit<T>
        class Clear<T>(val previous: List<T>) : Edit<T>
        class Batch<T>(val edits: List<Edit<T>>) : Edit<T>
    }

    private val items = ArrayList<T>()
    private val undoStack = ArrayList<Edit<T>>()
    private val redoStack = ArrayList<Edit<T>>()
    private var collector: MutableList<Edit<T>>? = null

    /** An immutable view of the current contents. */
    val current: List<T> get() = items.toList()
    val size: Int get() = items.size
    val canUndo: Boolean get() = undoStack.isNotEmpty()
    val canRedo: Boolean get() = redoStack.isNotEmpty()

    /** Appends [newItems]; no-op (no undo entry) when empty. */
    fun add(newItems: List<T>) {
        if (newItems.isEmpty()) return
        record(Edit.Add(newItems))
    }

    /** Removes every item matching [predicate]; returns how many. No-op and no undo entry when nothing matches. */
    fun removeWhere(predicate: (T) -> Boolean): Int {
        // Indices are taken in ascending order, which is what apply's reverse removal and revert's
        // forward insertion depend on.
        val removed = items.withIndex().filter { predicate(it.value) }
        if (removed.isNotEmpty()) record(Edit.Remove(removed))
        return removed.size
    }

    /**
     * Groups every mutation inside [block] into one undo step ("apply to
     * all"); a block that changed nothing leaves the history untouched.
     * The block mutates through this class (applying + recording each
     * edit); the captured edits are then folded into one [Edit.Batch] and
     * pushed as a single undo entry, clearing redo. [collector] being
     * non-null makes [record] capture-without-stacking; the finally
     * guarantees the block can't leave it stuck.
     */
    fun batch(block: History<T>.() -> Unit) {
        val capture = ArrayList<Edit<T>>()
        // Redo is snapshotted because a record inside the block could clear it; a batch that ends
        // up recording nothing restores it.
        val keptRedo = ArrayList(redoStack)
        collector = capture
        try {
            block()
        } finally {
            collector = null
        }
        // If the block throws, the edits captured so far stay applied but are not pushed, so they
        // can't be undone.
        if (capture.isNotEmpty()) {
            undoStack += Edit.Batch(capture)
            redoStack.clear()
        } else {
            // The snapshot is put back even if the block cleared redo through record.
            redoStack.clear(); redoStack.addAll(keptRedo)   // a no-op batch keeps redo
        }
    }

    /** Swaps each item in [swaps] for its mapped value (unmatched left alone). One undo step; no-op when nothing matches. */
    fun replace(swaps: Map<T, T>) {
        // Keys are matched by equality, so every equal item is swapped and each keeps its own
        // index.
        val hit = items.withIndex().filter { it.value in swaps }
        if (hit.isNotEmpty()) record(Edit.Replace(hit, hit.map { swaps.getValue(it.value) }))
    }

    /** Empties everything (undoable). No-op when already empty. */
    fun clear() {
        if (items.isEmpty()) return
        record(Edit.Clear(items.toList()))
    }

    /** Wholesale restore of a snapshot; drops all history. */
    fun reset(content: List<T>) {
        items.clear()
        items.addAll(content)
        forget()
    }

    /**
     * Drops the history only, keeping the current contents, so prior edits
     * are baked in as the new baseline rather than staying undoable.
     */
    fun forget() {
        undoStack.clear()
        redoStack.clear()
    }

    /** Reverses the most recent edit; false when there's nothing to undo. */
    fun undo(): Boolean {
        val edit = undoStack.removeLastOrNull() ?: return false
        revert(edit)
        redoStack += edit
        return true
    }

    /** Re-applies the most recently undone edit; false when there's nothing to redo. */
    fun redo(): Boolean {
        val edit = redoStack.removeLastOrNull() ?: return false
        apply(edit)
        undoStack += edit
        return true
    }

    private fun record(edit: Edit<T>) {
        apply(edit)
        // Returns early, so a buffered edit touches neither stack until the batch finishes.
        collector?.let { it += edit; return }    // inside a batch: buffer, don't stack yet
        undoStack += edit
        redoStack.clear()
    }

    private fun apply(edit: Edit<T>) {
        when (edit) {
            is Edit.Add -> items.addAll(edit.items)
            // Remove from the highest index down, so each remaining
            // target's index is still current when we reach it.
            is Edit.Remove -> edit.removed.asReversed().forEach { items.removeAt(it.index) }
            is Edit.Clear -> items.clear()
            is Edit.Replace -> edit.before.forEachIndexed { i, v -> items[v.index] = edit.after[i] }
            is Edit.Batch -> edit.edits.forEach(::apply)
        }
    }

    private fun revert(edit: Edit<T>) {
        when (edit) {
            is Edit.Add -> repeat(edit.items.size) { items.removeAt(items.lastIndex) }
            // Re-insert ascending, so each lands at its original index once
            // the lower ones are back in.
            is Edit.Remove -> edit.removed.forEach { items.add(it.index, it.value) }
            is Edit.Clear -> items.addAll(edit.previous)
            is Edit.Replace -> edit.before.forEach { items[it.index] = it.value }
            is Edit.Batch -> edit.edits.asReversed().forEach(::revert)
        }
    }
}
