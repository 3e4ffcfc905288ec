/*
 * Supplies WishlistNotInterestedViewModel instances to Dagger, each built on the
 * WishlistNotInterestedStore that the held provider returns. get resolves the store and delegates
 * to newInstance.
 */
package com.sysatra.feature.wishlist;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class WishlistNotInterestedViewModel_Factory implements Factory<WishlistNotInterestedViewModel> {
  private final Provider<WishlistNotInterestedStore> storeProvider;

  private WishlistNotInterestedViewModel_Factory(
      Provider<WishlistNotInterestedStore> storeProvider) {
    this.storeProvider = storeProvider;
  }

  @Override
  public WishlistNotInterestedViewModel get() {
    // A new view model on every call, while whether the store is shared rests on its provider.
    return newInstance(storeProvider.get());
  }

  public static WishlistNotInterestedViewModel_Factory create(
      Provider<WishlistNotInterestedStore> storeProvider) {
    return new WishlistNotInterestedViewModel_Factory(storeProvider);
  }

  public static WishlistNotInterestedViewModel newInstance(WishlistNotInterestedStore store) {
    return new WishlistNotInterestedViewModel(store);
  }
}
