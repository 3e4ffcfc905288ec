/*
 * Adapts a list to a lazy-grid item content callback, so the grid draws the element at each
 * requested index as a thumbnail.
 */
package com.sysatra.feature.print

import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.sysatra.feature.common.PhotoGridThumbnail

// Renders each photo URI of the grid as an 80dp high thumbnail.
class ItemsContentLambda<T : Any>(
    private val items: List<T>,
) : @Composable LazyGridItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyGridItemScope, index: Int) {
        // Elements must be Strings whatever T is, or this cast fails at runtime; index must lie in
        // 0 until items.size.
        val s = items[index] as String
        PhotoGridThumbnail(s, null, Modifier.height(80.dp), 240)
    }
}
