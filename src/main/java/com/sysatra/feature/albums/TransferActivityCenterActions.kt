package com.sysatra.feature.albums

import com.sysatra.feature.common.TransferAmbientSnapshot

/**
 * Bulk Retry is offered only when a handler is available and there is
 * something to retry: an active transfer or at least one failed item.
 */
object TransferActivityCenterActions {
    /**
     * Without a handler this is false even when failed items exist.
     */
    fun canRetryAll(snapshot: TransferAmbientSnapshot, hasHandler: Boolean): Boolean =
        hasHandler && (snapshot.isActive || snapshot.failed > 0)
}
