/*
 * Hilt module in the singleton component that binds MediaStoreUnindexedAssetSnapshotSource and
 * MediaStoreAccessibleMediaListing to their interfaces, so each interface resolves to one shared
 * instance.
 */
package com.sysatra.feature.timeline

import com.sysatra.feature.common.AccessibleMediaListing
import com.sysatra.feature.shared.UnindexedAssetSnapshotSource
import dagger.Binds
import dagger.Module
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton

@Module
@InstallIn(SingletonComponent::class)
internal abstract class UnindexedAssetSnapshotModule {
  @Binds
  @Singleton
  abstract fun bindUnindexedAssetSnapshotSource(
    impl: MediaStoreUnindexedAssetSnapshotSource,
  ): UnindexedAssetSnapshotSource

  @Binds
  @Singleton
  abstract fun bindAccessibleMediaListing(impl: MediaStoreAccessibleMediaListing): AccessibleMediaListing
}
