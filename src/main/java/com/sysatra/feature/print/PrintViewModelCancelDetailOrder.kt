/*
 * Cancels an order: it sets the cancel-processing flag and marks the order cancelled in the mock
 * store. It re-queues the order's media with the current time and removes them from the printing
 * badge, then clears the flag and refreshes.
 */
package com.sysatra.feature.print

import com.sysatra.core.database.PrintQueueEntity
import com.sysatra.core.model.PrintOrderDto
import kotlinx.coroutines.flow.update

internal suspend fun PrintViewModel.cancelDetailOrder(order: PrintOrderDto) {
    _uiState.update { it.copy(isCancelProcessing = true) }
    mockOrderStore.markCancelled(order.id)
    val mediaIds = _uiState.value.mockMediaIdsByOrder[order.id].orEmpty()
    val now = System.currentTimeMillis()
    mediaIds.forEach { id -> database.printQueueDao().insert(PrintQueueEntity(id, now)) }
    printingBadgeStore.setMediaIds(printingBadgeStore.mediaIds.value - mediaIds.toSet())
    _uiState.update { it.copy(isCancelProcessing = false) }
    refresh()
}
