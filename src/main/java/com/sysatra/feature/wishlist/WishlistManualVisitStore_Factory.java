/*
 * Builds WishlistManualVisitStore objects for Dagger from two providers, one for a Context and one
 * for an AuthTokenStore. create wraps the providers, and get resolves both and passes them to
 * newInstance, which calls the constructor directly.
 */
package com.sysatra.feature.wishlist;

import android.content.Context;

import com.sysatra.core.datastore.AuthTokenStore;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class WishlistManualVisitStore_Factory implements Factory<WishlistManualVisitStore> {
  private final Provider<Context> contextProvider;

  private final Provider<AuthTokenStore> tokenStoreProvider;

  /**
   * Private, so instances come only from create.
   */
  private WishlistManualVisitStore_Factory(Provider<Context> contextProvider,
      Provider<AuthTokenStore> tokenStoreProvider) {
    this.contextProvider = contextProvider;
    this.tokenStoreProvider = tokenStoreProvider;
  }

  @Override
  public WishlistManualVisitStore get() {
    // Each call builds a new store, resolving the context provider before the token store
    // provider.
    return newInstance(contextProvider.get(), tokenStoreProvider.get());
  }

  public static WishlistManualVisitStore_Factory create(Provider<Context> contextProvider,
      Provider<AuthTokenStore> tokenStoreProvider) {
    return new WishlistManualVisitStore_Factory(contextProvider, tokenStoreProvider);
  }

  public static WishlistManualVisitStore newInstance(Context context, AuthTokenStore tokenStore) {
    return new WishlistManualVisitStore(context, tokenStore);
  }
}
