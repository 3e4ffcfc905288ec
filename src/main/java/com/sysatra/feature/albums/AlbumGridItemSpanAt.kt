/*
 * Turns an album-based span function into the index-based form a lazy grid expects. It looks up
 * the album by index and passes the span scope through unchanged.
 */
package com.sysatra.feature.albums

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.sysatra.core.model.AlbumDto

private class AlbumGridItemSpanAt(
    private val span: (LazyGridItemSpanScope, AlbumDto) -> GridItemSpan,
    private val items: List<AlbumDto>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(scope, items[index])
}
