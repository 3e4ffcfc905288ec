/*
 * Builds WishlistExportPreviewViewModel instances from four providers: a Context, a
 * WishlistLocalFootprint, a WishlistCityExportStore and a WishlistPhotoLinks. The dependency graph
 * gets a factory through create(), which only stores the providers. Each get() then pulls one
 * value from every provider and passes them to newInstance(), which calls the view model's
 * constructor.
 */
package com.sysatra.feature.wishlist;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class WishlistExportPreviewViewModel_Factory implements Factory<WishlistExportPreviewViewModel> {
  private final Provider<Context> contextProvider;

  private final Provider<WishlistLocalFootprint> footprintProvider;

  private final Provider<WishlistCityExportStore> storeProvider;

  private final Provider<WishlistPhotoLinks> photoLinksProvider;

  /**
   * Only stores the providers, so no dependency is resolved while the factory is being built.
   */
  private WishlistExportPreviewViewModel_Factory(Provider<Context> contextProvider,
      Provider<WishlistLocalFootprint> footprintProvider,
      Provider<WishlistCityExportStore> storeProvider,
      Provider<WishlistPhotoLinks> photoLinksProvider) {
    this.contextProvider = contextProvider;
    this.footprintProvider = footprintProvider;
    this.storeProvider = storeProvider;
    this.photoLinksProvider = photoLinksProvider;
  }

  @Override
  public WishlistExportPreviewViewModel get() {
    // Providers are resolved in constructor-argument order on every call, and newInstance uses
    // new, so each get() returns a fresh view model. Whether the dependencies themselves are
    // shared depends on how their providers are bound.
    return newInstance(contextProvider.get(), footprintProvider.get(), storeProvider.get(), photoLinksProvider.get());
  }

  public static WishlistExportPreviewViewModel_Factory create(
      Provider<Context> contextProvider, Provider<WishlistLocalFootprint> footprintProvider,
      Provider<WishlistCityExportStore> storeProvider,
      Provider<WishlistPhotoLinks> photoLinksProvider) {
    return new WishlistExportPreviewViewModel_Factory(contextProvider, footprintProvider, storeProvider, photoLinksProvider);
  }

  public static WishlistExportPreviewViewModel newInstance(Context context,
      WishlistLocalFootprint footprint, WishlistCityExportStore store,
      WishlistPhotoLinks photoLinks) {
    return new WishlistExportPreviewViewModel(context, footprint, store, photoLinks);
  }
}
