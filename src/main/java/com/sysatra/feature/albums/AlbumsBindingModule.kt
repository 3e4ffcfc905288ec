/*
 * Hilt module installed in the singleton component that binds two interfaces to their concrete
 * classes. Each binding is scoped as a singleton, so every injection of SystemAlbumBucketMediaIds
 * or AlbumPinnedCoverSource gets the same instance for the application's lifetime.
 */
package com.sysatra.feature.albums

import com.sysatra.feature.shared.AlbumPinnedCoverSource
import dagger.Binds
import dagger.Module
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton

@Module
@InstallIn(SingletonComponent::class)
abstract class AlbumsBindingModule {
    @Binds
    @Singleton
    abstract fun bindSystemAlbumBucketMediaIds(
        impl: SystemMediaAlbumRepository,
    ): SystemAlbumBucketMediaIds

    @Binds
    @Singleton
    abstract fun bindAlbumPinnedCoverSource(
        impl: AlbumLocalMetaPinnedCoverSource,
    ): AlbumPinnedCoverSource
}
