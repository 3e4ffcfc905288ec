package com.sysatra.feature.shared

import dagger.Binds
import dagger.Module
import javax.inject.Singleton

@Module
abstract class SharedAlbumModule {
    /**
     * Singleton bindings give every injection point, including SharedAlbumLocalWipe, one shared
     * instance.
     */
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
