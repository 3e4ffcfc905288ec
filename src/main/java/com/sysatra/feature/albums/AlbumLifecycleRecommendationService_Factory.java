/*
 * Creates AlbumLifecycleRecommendationService instances for Dagger. create stores two providers,
 * and each get asks both for a batch store and a recommendation state store, then hands them to
 * newInstance, which calls the service constructor with them in that order.
 */
package com.sysatra.feature.albums;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class AlbumLifecycleRecommendationService_Factory implements Factory<AlbumLifecycleRecommendationService> {
  private final Provider<AlbumLifecycleBatchStore> batchStoreProvider;

  private final Provider<PhotoRecommendationStateStore> recommendationStateStoreProvider;

  private AlbumLifecycleRecommendationService_Factory(
      Provider<AlbumLifecycleBatchStore> batchStoreProvider,
      Provider<PhotoRecommendationStateStore> recommendationStateStoreProvider) {
    this.batchStoreProvider = batchStoreProvider;
    this.recommendationStateStoreProvider = recommendationStateStoreProvider;
  }

  @Override
  public AlbumLifecycleRecommendationService get() {
    // Providers are read batch store first, then recommendation state store; an exception from
    // either propagates before any service is built.
    return newInstance(batchStoreProvider.get(), recommendationStateStoreProvider.get());
  }

  public static AlbumLifecycleRecommendationService_Factory create(
      Provider<AlbumLifecycleBatchStore> batchStoreProvider,
      Provider<PhotoRecommendationStateStore> recommendationStateStoreProvider) {
    return new AlbumLifecycleRecommendationService_Factory(batchStoreProvider, recommendationStateStoreProvider);
  }

  /**
   * Static path that skips the providers, for callers already holding both dependencies.
   */
  public static AlbumLifecycleRecommendationService newInstance(
      AlbumLifecycleBatchStore batchStore, PhotoRecommendationStateStore recommendationStateStore) {
    return new AlbumLifecycleRecommendationService(batchStore, recommendationStateStore);
  }
}
