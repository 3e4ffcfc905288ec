package com.sysatra.feature.common

/**
 * Global entrypoint used to trigger Share upload retries through a registered handler.
 */
object TransferRetryCoordinator {
    var retryShareUploadsHandler: (() -> Unit)? = null

    val hasHandler: Boolean
        get() = retryShareUploadsHandler != null

    suspend fun retryShareUploads(ledger: ShareUploadFailureLedger) {
        // Retry must fully take over the sync chain:
        // - reset circuit breaker so it doesn't block
        // - clear the failure ledger
        TransferSyncCircuitBreaker.reset()
        ledger.clearAll()
        // Runs only after the breaker reset and ledger clear; with no handler, only those two
        // happen.
        retryShareUploadsHandler?.invoke()
    }
}
