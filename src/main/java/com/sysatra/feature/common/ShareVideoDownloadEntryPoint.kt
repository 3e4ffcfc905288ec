/*
 * Exposes the video download service, the gate store and the network monitor from the singleton
 * Hilt component to callers without injection.
 */
package com.sysatra.feature.common

import com.sysatra.core.network.NetworkMonitor
import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

@EntryPoint
@InstallIn(SingletonComponent::class)
interface ShareVideoDownloadEntryPoint {
    fun shareVideoDownloadService(): ShareVideoDownloadService
    fun shareVideoGateStore(): ShareVideoGateStore
    fun networkMonitor(): NetworkMonitor
}
