/*
 * Adapts an item-based span function to the index-based form a lazy grid expects, by reading the
 * item at the given index.
 */
package com.sysatra.feature.albums

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

/** Item span looked up by index. */
private class FindMoreItemSpan(
    private val span: (LazyGridItemSpanScope, Any) -> GridItemSpan,
    private val items: List<Any>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan {
        return span(scope, items[index]);
    }
}
