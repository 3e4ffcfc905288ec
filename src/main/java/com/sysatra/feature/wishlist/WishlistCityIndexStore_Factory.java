/*
 * Creates WishlistCityIndexStore objects that need only a Context. The provider held here is read
 * on each get, so no Context is captured when the factory is made, and every call builds a new
 * store.
 */
package com.sysatra.feature.wishlist;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class WishlistCityIndexStore_Factory implements Factory<WishlistCityIndexStore> {
  private final Provider<Context> contextProvider;

  private WishlistCityIndexStore_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public WishlistCityIndexStore get() {
    return newInstance(contextProvider.get());
  }

  public static WishlistCityIndexStore_Factory create(Provider<Context> contextProvider) {
    return new WishlistCityIndexStore_Factory(contextProvider);
  }

  /**
   * Direct construction for callers that already hold a Context.
   */
  public static WishlistCityIndexStore newInstance(Context context) {
    return new WishlistCityIndexStore(context);
  }
}
