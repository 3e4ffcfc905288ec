/*
 * Hilt entry point on the singleton component that hands out three objects: the ambient transfer
 * status, the share upload failure ledger and the network policy store. These are the same three
 * types held by TransferActivityCenterDependencies.
 */
package com.sysatra.feature.albums

import com.sysatra.feature.common.ShareUploadFailureLedger
import com.sysatra.feature.common.TransferAmbientStatus
import com.sysatra.feature.common.TransferNetworkPolicyStore
import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

@EntryPoint
@InstallIn(SingletonComponent::class)
interface TransferActivityCenterEntryPoint {
    fun transferAmbientStatus(): TransferAmbientStatus

    fun shareUploadFailureLedger(): ShareUploadFailureLedger

    fun transferNetworkPolicyStore(): TransferNetworkPolicyStore
}
