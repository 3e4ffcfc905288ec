/*
 * Builds WishlistCityExportStore objects from a Context provider. create wraps the provider. Each
 * get pulls a Context at that moment and passes it to newInstance, so every call yields a separate
 * store.
 */
package com.sysatra.feature.wishlist;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class WishlistCityExportStore_Factory implements Factory<WishlistCityExportStore> {
  private final Provider<Context> contextProvider;

  private WishlistCityExportStore_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public WishlistCityExportStore get() {
    return newInstance(contextProvider.get());
  }

  public static WishlistCityExportStore_Factory create(Provider<Context> contextProvider) {
    return new WishlistCityExportStore_Factory(contextProvider);
  }

  /**
   * Use this path when a Context is already at hand and no provider is involved.
   */
  public static WishlistCityExportStore newInstance(Context context) {
    return new WishlistCityExportStore(context);
  }
}
