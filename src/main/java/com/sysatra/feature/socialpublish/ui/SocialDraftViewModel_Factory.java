/*
 * Builds SocialDraftViewModel from two providers. create stores them, and get resolves the
 * photo-vision cache store and then the longform variant cache store before passing both to
 * newInstance, which calls the constructor. Each get call yields a new view model, and newInstance
 * also works alone with ready instances.
 */
package com.sysatra.feature.socialpublish.ui;

import com.sysatra.feature.socialpublish.service.LongformVariantCacheStore;
import com.sysatra.feature.socialpublish.service.PhotoVisionPerRefCacheStore;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class SocialDraftViewModel_Factory implements Factory<SocialDraftViewModel> {
  private final Provider<PhotoVisionPerRefCacheStore> photoVisionPerRefCacheStoreProvider;

  private final Provider<LongformVariantCacheStore> longformVariantCacheStoreProvider;

  /**
   * Private, reached only through create. It performs no null checks, so a null provider fails
   * only when get calls it.
   */
  private SocialDraftViewModel_Factory(
      Provider<PhotoVisionPerRefCacheStore> photoVisionPerRefCacheStoreProvider,
      Provider<LongformVariantCacheStore> longformVariantCacheStoreProvider) {
    this.photoVisionPerRefCacheStoreProvider = photoVisionPerRefCacheStoreProvider;
    this.longformVariantCacheStoreProvider = longformVariantCacheStoreProvider;
  }

  @Override
  public SocialDraftViewModel get() {
    // The photo-vision provider is resolved first. If it throws, the longform provider is never
    // called and no view model is built.
    return newInstance(photoVisionPerRefCacheStoreProvider.get(), longformVariantCacheStoreProvider.get());
  }

  public static SocialDraftViewModel_Factory create(
      Provider<PhotoVisionPerRefCacheStore> photoVisionPerRefCacheStoreProvider,
      Provider<LongformVariantCacheStore> longformVariantCacheStoreProvider) {
    return new SocialDraftViewModel_Factory(photoVisionPerRefCacheStoreProvider, longformVariantCacheStoreProvider);
  }

  public static SocialDraftViewModel newInstance(
      PhotoVisionPerRefCacheStore photoVisionPerRefCacheStore,
      LongformVariantCacheStore longformVariantCacheStore) {
    return new SocialDraftViewModel(photoVisionPerRefCacheStore, longformVariantCacheStore);
  }
}
