/*
 * Builds WishlistPhotoBindAuthority objects for Dagger from a Context provider and an
 * AuthTokenStore provider. get resolves both and passes them to newInstance, which calls the
 * constructor directly.
 */
package com.sysatra.feature.wishlist;

import android.content.Context;

import com.sysatra.core.datastore.AuthTokenStore;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class WishlistPhotoBindAuthority_Factory implements Factory<WishlistPhotoBindAuthority> {
  private final Provider<Context> contextProvider;

  private final Provider<AuthTokenStore> tokenStoreProvider;

  /**
   * Private, so instances come only from create.
   */
  private WishlistPhotoBindAuthority_Factory(Provider<Context> contextProvider,
      Provider<AuthTokenStore> tokenStoreProvider) {
    this.contextProvider = contextProvider;
    this.tokenStoreProvider = tokenStoreProvider;
  }

  @Override
  public WishlistPhotoBindAuthority get() {
    // Each call creates a new authority, resolving the context before the token store. Code that
    // receives an authority through its own provider sees a shared instance only if that provider
    // supplies one.
    return newInstance(contextProvider.get(), tokenStoreProvider.get());
  }

  public static WishlistPhotoBindAuthority_Factory create(Provider<Context> contextProvider,
      Provider<AuthTokenStore> tokenStoreProvider) {
    return new WishlistPhotoBindAuthority_Factory(contextProvider, tokenStoreProvider);
  }

  public static WishlistPhotoBindAuthority newInstance(Context context,
      AuthTokenStore tokenStore) {
    return new WishlistPhotoBindAuthority(context, tokenStore);
  }
}
