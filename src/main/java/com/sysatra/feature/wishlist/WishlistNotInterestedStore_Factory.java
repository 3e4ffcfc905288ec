/*
 * Builds WishlistNotInterestedStore objects for Dagger from a Context provider and an
 * AuthTokenStore provider. create wraps the providers, and get resolves both and hands them to
 * newInstance, which calls the constructor directly.
 */
package com.sysatra.feature.wishlist;

import android.content.Context;

import com.sysatra.core.datastore.AuthTokenStore;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class WishlistNotInterestedStore_Factory implements Factory<WishlistNotInterestedStore> {
  private final Provider<Context> contextProvider;

  private final Provider<AuthTokenStore> tokenStoreProvider;

  /**
   * Private, so create is the only way to obtain this factory.
   */
  private WishlistNotInterestedStore_Factory(Provider<Context> contextProvider,
      Provider<AuthTokenStore> tokenStoreProvider) {
    this.contextProvider = contextProvider;
    this.tokenStoreProvider = tokenStoreProvider;
  }

  @Override
  public WishlistNotInterestedStore get() {
    // Each call builds a new store. The context is resolved first, then the token store, in
    // constructor argument order.
    return newInstance(contextProvider.get(), tokenStoreProvider.get());
  }

  public static WishlistNotInterestedStore_Factory create(Provider<Context> contextProvider,
      Provider<AuthTokenStore> tokenStoreProvider) {
    return new WishlistNotInterestedStore_Factory(contextProvider, tokenStoreProvider);
  }

  public static WishlistNotInterestedStore newInstance(Context context,
      AuthTokenStore tokenStore) {
    return new WishlistNotInterestedStore(context, tokenStore);
  }
}
