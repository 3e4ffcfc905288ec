/*
 * Builds WishlistWeChatShareRunner for Dagger from providers of a Context, an AuthTokenStore and a
 * WishlistWeChatSharer. create stores the three providers, and get resolves them in that order and
 * passes the values to newInstance, which calls the constructor. The fields, the get arguments and
 * the newInstance parameters all follow the constructor's order.
 */
package com.sysatra.feature.wishlist;

import android.content.Context;

import com.sysatra.core.datastore.AuthTokenStore;

import dagger.internal.Factory;
import dagger.internal.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast"
})
public final class WishlistWeChatShareRunner_Factory implements Factory<WishlistWeChatShareRunner> {
  private final Provider<Context> contextProvider;

  private final Provider<AuthTokenStore> tokenStoreProvider;

  private final Provider<WishlistWeChatSharer> sharerProvider;

  private WishlistWeChatShareRunner_Factory(Provider<Context> contextProvider,
      Provider<AuthTokenStore> tokenStoreProvider, Provider<WishlistWeChatSharer> sharerProvider) {
    this.contextProvider = contextProvider;
    this.tokenStoreProvider = tokenStoreProvider;
    this.sharerProvider = sharerProvider;
  }

  @Override
  public WishlistWeChatShareRunner get() {
    // Each call builds a new runner from freshly resolved dependencies; this class keeps none of
    // them between calls.
    return newInstance(contextProvider.get(), tokenStoreProvider.get(), sharerProvider.get());
  }

  public static WishlistWeChatShareRunner_Factory create(Provider<Context> contextProvider,
      Provider<AuthTokenStore> tokenStoreProvider, Provider<WishlistWeChatSharer> sharerProvider) {
    return new WishlistWeChatShareRunner_Factory(contextProvider, tokenStoreProvider, sharerProvider);
  }

  public static WishlistWeChatShareRunner newInstance(Context context, AuthTokenStore tokenStore,
      WishlistWeChatSharer sharer) {
    // No argument checks are made here, so whatever the caller passes goes straight to the
    // constructor.
    return new WishlistWeChatShareRunner(context, tokenStore, sharer);
  }
}
