package com.sysatra.feature.albums

import com.sysatra.feature.common.ShareUploadFailureLedger
import com.sysatra.feature.common.TransferAmbientStatus
import com.sysatra.feature.common.TransferNetworkPolicyStore

/**
 * Exposes the three collaborators that TransferActivityCenterDependencies bundles, one accessor
 * each.
 */
interface TransferActivityCenterEntryPoint {
    fun transferAmbientStatus(): TransferAmbientStatus

    fun shareUploadFailureLedger(): ShareUploadFailureLedger

    fun transferNetworkPolicyStore(): TransferNetworkPolicyStore
}
