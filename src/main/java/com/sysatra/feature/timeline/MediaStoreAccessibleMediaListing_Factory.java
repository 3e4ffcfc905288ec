/*
 * Builds MediaStoreAccessibleMediaListing from a MediaStoreRepository provider. get() resolves the
 * repository and passes it to newInstance(), which calls the constructor.
 */
package com.sysatra.feature.timeline;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class MediaStoreAccessibleMediaListing_Factory implements Factory<MediaStoreAccessibleMediaListing> {
  private final Provider<MediaStoreRepository> mediaStoreRepositoryProvider;

  private MediaStoreAccessibleMediaListing_Factory(
      Provider<MediaStoreRepository> mediaStoreRepositoryProvider) {
    this.mediaStoreRepositoryProvider = mediaStoreRepositoryProvider;
  }

  @Override
  public MediaStoreAccessibleMediaListing get() {
    // The repository is resolved at each get() call. Whether two listings share one repository
    // therefore depends on how MediaStoreRepository is bound, not on this factory.
    return newInstance(mediaStoreRepositoryProvider.get());
  }

  public static MediaStoreAccessibleMediaListing_Factory create(
      Provider<MediaStoreRepository> mediaStoreRepositoryProvider) {
    return new MediaStoreAccessibleMediaListing_Factory(mediaStoreRepositoryProvider);
  }

  public static MediaStoreAccessibleMediaListing newInstance(
      MediaStoreRepository mediaStoreRepository) {
    return new MediaStoreAccessibleMediaListing(mediaStoreRepository);
  }
}
