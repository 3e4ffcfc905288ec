/*
 * Lets code outside Hilt injection fetch the singleton-component download service, network monitor
 * and share-video gate store from the application graph.
 */
package com.sysatra.feature.common

import com.sysatra.core.network.NetworkMonitor
import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

@EntryPoint
@InstallIn(SingletonComponent::class)
interface LiveMotionDownloadEntryPoint {
    fun liveMotionDownloadService(): LiveMotionDownloadService

    fun networkMonitor(): NetworkMonitor

    fun shareVideoGateStore(): ShareVideoGateStore
}
