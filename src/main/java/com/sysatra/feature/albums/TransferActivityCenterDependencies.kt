package com.sysatra.feature.albums

import com.sysatra.feature.common.ShareUploadFailureLedger
import com.sysatra.feature.common.TransferAmbientStatus
import com.sysatra.feature.common.TransferNetworkPolicyStore

/** Bundles the collaborators the transfer activity center needs. */
data class TransferActivityCenterDependencies(
    val ambientStatus: TransferAmbientStatus,
    val failureLedger: ShareUploadFailureLedger,
    val networkPolicyStore: TransferNetworkPolicyStore,
)
