/*
 * Renders one pending batch by list index as a PrintBatchCard. The card's action callback submits
 * that same batch through onSubmitBatch.
 */
package com.sysatra.feature.print

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

private class PendingItemContent(
    private val items: List<PrintBatch>,
    private val onSubmitBatch: (PrintBatch) -> Unit,
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        val batch = items[index]
        PrintBatchCard(batch, { onSubmitBatch(batch) })
    }
}
