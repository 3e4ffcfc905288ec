package com.sysatra.feature.albums

import com.sysatra.feature.common.TransferAmbientStatus

/**
 * Exposes only the ambient status, without the failure ledger or network policy.
 */
interface TransferAmbientEntryPoint {
    fun transferAmbientStatus(): TransferAmbientStatus
}
