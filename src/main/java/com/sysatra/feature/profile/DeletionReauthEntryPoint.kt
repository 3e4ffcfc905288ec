/*
 * Gives code that cannot take constructor injection a way to get the repository bound in the
 * singleton component.
 */
package com.sysatra.feature.profile

import com.sysatra.core.network.SysaTraRepository
import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

/**
 * Hilt-exposed handle to [SysaTraRepository].
 * Retrievable via `EntryPointAccessors.fromApplication<T>(context)`.
 */
@EntryPoint
@InstallIn(SingletonComponent::class)
interface DeletionReauthEntryPoint {
    /**
     * Resolved from SingletonComponent, so that binding's scope decides reuse.
     */
    fun repository(): SysaTraRepository
}
