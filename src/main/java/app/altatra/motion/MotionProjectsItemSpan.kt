/*
 * Reads the item at an index and returns the per-item span function's span, passing the grid scope
 * through so the function can read maxLineSpan.
 */
package app.altatra.motion

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

/**
 * Adapts a per-item span function to index lookups; index must lie within items.
 */
internal class MotionProjectsItemSpan(
    private val span: (LazyGridItemSpanScope, Any?) -> GridItemSpan,
    private val items: List<Any?>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(scope, items[index])
}
