/*
 * Builds OriginalSaveableSummary objects from four providers: the request store, the image cache,
 * the saved fingerprint store and the banner dismiss store. The constructor is private, so wiring
 * code obtains the factory through create. Each get() call reads every provider once, in that
 * order, and passes the values through newInstance to the summary constructor. The factory caches
 * nothing, so two get() calls produce two summaries, and those summaries share stores only if the
 * providers return shared instances.
 */
package com.sysatra.feature.shared;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class OriginalSaveableSummary_Factory implements Factory<OriginalSaveableSummary> {
  private final Provider<OriginalRequestStore> originalRequestStoreProvider;

  private final Provider<OriginalImageCache> originalImageCacheProvider;

  private final Provider<OriginalSavedFingerprintStore> savedFingerprintStoreProvider;

  private final Provider<OriginalSaveableBannerDismissStore> dismissStoreProvider;

  private OriginalSaveableSummary_Factory(Provider<OriginalRequestStore> originalRequestStoreProvider,
      Provider<OriginalImageCache> originalImageCacheProvider,
      Provider<OriginalSavedFingerprintStore> savedFingerprintStoreProvider,
      Provider<OriginalSaveableBannerDismissStore> dismissStoreProvider) {
    this.originalRequestStoreProvider = originalRequestStoreProvider;
    this.originalImageCacheProvider = originalImageCacheProvider;
    this.savedFingerprintStoreProvider = savedFingerprintStoreProvider;
    this.dismissStoreProvider = dismissStoreProvider;
  }

  @Override
  public OriginalSaveableSummary get() {
    // All four dependencies are fetched at construction time. None is deferred, so building a
    // summary also builds any store that a provider creates on demand.
    return newInstance(originalRequestStoreProvider.get(), originalImageCacheProvider.get(), savedFingerprintStoreProvider.get(), dismissStoreProvider.get());
  }

  public static OriginalSaveableSummary_Factory create(
      Provider<OriginalRequestStore> originalRequestStoreProvider,
      Provider<OriginalImageCache> originalImageCacheProvider,
      Provider<OriginalSavedFingerprintStore> savedFingerprintStoreProvider,
      Provider<OriginalSaveableBannerDismissStore> dismissStoreProvider) {
    return new OriginalSaveableSummary_Factory(originalRequestStoreProvider, originalImageCacheProvider, savedFingerprintStoreProvider, dismissStoreProvider);
  }

  /**
   * Takes the four dependencies in constructor order and forwards them to the summary constructor
   * unchanged.
   */
  public static OriginalSaveableSummary newInstance(OriginalRequestStore originalRequestStore,
      OriginalImageCache originalImageCache, OriginalSavedFingerprintStore savedFingerprintStore,
      OriginalSaveableBannerDismissStore dismissStore) {
    return new OriginalSaveableSummary(originalRequestStore, originalImageCache, savedFingerprintStore, dismissStore);
  }
}
