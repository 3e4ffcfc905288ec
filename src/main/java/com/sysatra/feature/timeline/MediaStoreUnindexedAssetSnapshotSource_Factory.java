/*
 * Builds MediaStoreUnindexedAssetSnapshotSource from a MediaStoreRepository provider. get()
 * resolves the repository and passes it to newInstance(), which calls the constructor.
 */
package com.sysatra.feature.timeline;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class MediaStoreUnindexedAssetSnapshotSource_Factory implements Factory<MediaStoreUnindexedAssetSnapshotSource> {
  private final Provider<MediaStoreRepository> mediaStoreRepositoryProvider;

  private MediaStoreUnindexedAssetSnapshotSource_Factory(
      Provider<MediaStoreRepository> mediaStoreRepositoryProvider) {
    this.mediaStoreRepositoryProvider = mediaStoreRepositoryProvider;
  }

  @Override
  public MediaStoreUnindexedAssetSnapshotSource get() {
    // The repository is resolved at each call. This source and MediaStoreAccessibleMediaListing
    // draw from the same kind of provider, so they share a repository only if that type is bound
    // as shared.
    return newInstance(mediaStoreRepositoryProvider.get());
  }

  public static MediaStoreUnindexedAssetSnapshotSource_Factory create(
      Provider<MediaStoreRepository> mediaStoreRepositoryProvider) {
    return new MediaStoreUnindexedAssetSnapshotSource_Factory(mediaStoreRepositoryProvider);
  }

  public static MediaStoreUnindexedAssetSnapshotSource newInstance(
      MediaStoreRepository mediaStoreRepository) {
    return new MediaStoreUnindexedAssetSnapshotSource(mediaStoreRepository);
  }
}
