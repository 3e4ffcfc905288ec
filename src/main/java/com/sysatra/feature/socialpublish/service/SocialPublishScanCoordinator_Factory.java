/*
 * Supplies SocialPublishScanCoordinator objects from a recommendation service and a weak suggest
 * store. create keeps both providers, and get resolves them in that order for each new
 * coordinator. The weak suggest store type is built by SocialPublishWeakSuggestStore_Factory from
 * an Android Context alone.
 */
package com.sysatra.feature.socialpublish.service;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class SocialPublishScanCoordinator_Factory implements Factory<SocialPublishScanCoordinator> {
  private final Provider<SocialPublishRecommendationService> recommendationServiceProvider;

  private final Provider<SocialPublishWeakSuggestStore> weakSuggestStoreProvider;

  private SocialPublishScanCoordinator_Factory(
      Provider<SocialPublishRecommendationService> recommendationServiceProvider,
      Provider<SocialPublishWeakSuggestStore> weakSuggestStoreProvider) {
    this.recommendationServiceProvider = recommendationServiceProvider;
    this.weakSuggestStoreProvider = weakSuggestStoreProvider;
  }

  @Override
  public SocialPublishScanCoordinator get() {
    // Each call asks both providers again. The recommendation service it gets is a fresh one only
    // if its provider hands out fresh instances.
    return newInstance(recommendationServiceProvider.get(), weakSuggestStoreProvider.get());
  }

  public static SocialPublishScanCoordinator_Factory create(
      Provider<SocialPublishRecommendationService> recommendationServiceProvider,
      Provider<SocialPublishWeakSuggestStore> weakSuggestStoreProvider) {
    return new SocialPublishScanCoordinator_Factory(recommendationServiceProvider, weakSuggestStoreProvider);
  }

  public static SocialPublishScanCoordinator newInstance(
      SocialPublishRecommendationService recommendationService,
      SocialPublishWeakSuggestStore weakSuggestStore) {
    // Argument order follows the coordinator constructor: recommendation service first, then weak
    // suggest store.
    return new SocialPublishScanCoordinator(recommendationService, weakSuggestStore);
  }
}
