/*
 * Binds ManualAlbumEnrollContinuationStore to DataStoreManualAlbumEnrollContinuationStore, so
 * every caller gets that one instance.
 */
package com.sysatra.app.di

import com.sysatra.core.datastore.DataStoreManualAlbumEnrollContinuationStore
import com.sysatra.core.datastore.ManualAlbumEnrollContinuationStore
import dagger.Binds
import dagger.Module
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton

@Module
@InstallIn(SingletonComponent::class)
abstract class ManualAlbumEnrollModule {
    @Binds
    @Singleton
    abstract fun bindManualAlbumEnrollContinuationStore(
        impl: DataStoreManualAlbumEnrollContinuationStore,
    ): ManualAlbumEnrollContinuationStore
}
