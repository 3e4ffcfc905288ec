/*
 * Simulates a payment while the payment-processing flag is set: after a 500 ms delay it creates a
 * payment-pending order, moves the paid media from the print queue to the printing badge, then
 * completes that order.
 */
package com.sysatra.feature.print

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update

internal suspend fun PrintViewModel.startMockPayment(payload: PrintPaymentPayload) {
    _uiState.update { it.copy(isPaymentProcessing = true) }
    delay(500)
    val order = mockOrderStore.createPaymentPendingOrder(
        mediaIds = payload.mediaIds,
        fingerprintIds = payload.fingerprintIds,
        size = payload.size,
        albumTitle = payload.albumTitle,
    )
    database.printQueueDao().deleteBatch(payload.mediaIds)
    // A set union, so media that are already badged appear only once.
    printingBadgeStore.setMediaIds(printingBadgeStore.mediaIds.value + payload.mediaIds.toSet())
    _uiState.update {
        it.copy(
            isPaymentProcessing = false,
        )
    }
    completeMockPayment(order.id)
}
