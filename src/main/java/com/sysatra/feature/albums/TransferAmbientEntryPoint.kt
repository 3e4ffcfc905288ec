/*
 * Hilt entry point on the singleton component that exposes only the ambient transfer status, for
 * code that cannot get it by constructor injection.
 */
package com.sysatra.feature.albums

import com.sysatra.feature.common.TransferAmbientStatus
import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

@EntryPoint
@InstallIn(SingletonComponent::class)
interface TransferAmbientEntryPoint {
    fun transferAmbientStatus(): TransferAmbientStatus
}
