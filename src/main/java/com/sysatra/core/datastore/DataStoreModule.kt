/*
 * Hilt module in the singleton component that supplies LibraryIndexStateStore wherever
 * LibraryScanProgressPersistence is injected.
 */
package com.sysatra.core.datastore

import dagger.Binds
import dagger.Module
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

@Module
@InstallIn(SingletonComponent::class)
abstract class DataStoreModule {

    @Binds
    abstract fun bindLibraryScanProgressPersistence(
        store: LibraryIndexStateStore,
    ): LibraryScanProgressPersistence
}
