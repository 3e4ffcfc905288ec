/*
 * Lets code outside injection fetch TransferAmbientStatus from the application-level Hilt
 * component.
 */
package com.sysatra.feature.common

import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

@EntryPoint
@InstallIn(SingletonComponent::class)
interface AmbientStatusBarEntryPoint {
    fun transferAmbientStatus(): TransferAmbientStatus
}
