/*
 * Hilt module in the singleton component that binds two interfaces to their implementations.
 * Injecting ContentDigestProvider or SharedAlbumRepository then gives one app-wide implementation
 * instance.
 */
package com.sysatra.feature.shared

import dagger.Binds
import dagger.Module
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton

@Module
@InstallIn(SingletonComponent::class)
abstract class SharedAlbumModule {
    @Binds
    @Singleton
    abstract fun bindContentDigestProvider(
        impl: MediaStoreContentDigestProvider,
    ): ContentDigestProvider

    @Binds
    @Singleton
    abstract fun bindSharedAlbumRepository(
        impl: SharedAlbumRepositoryImpl,
    ): SharedAlbumRepository
}
