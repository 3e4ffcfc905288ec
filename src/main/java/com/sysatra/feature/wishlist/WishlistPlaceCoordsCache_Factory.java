/*
 * Builds a WishlistPlaceCoordsCache for Dagger from three providers: a Context, an AuthTokenStore
 * and a SysaTraRepository. create stores the providers, and each get call pulls one value from
 * each provider in that order and hands them to newInstance, which calls the constructor.
 */
package com.sysatra.feature.wishlist;

import android.content.Context;

import com.sysatra.core.datastore.AuthTokenStore;
import com.sysatra.core.network.SysaTraRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast"
})
public final class WishlistPlaceCoordsCache_Factory implements Factory<WishlistPlaceCoordsCache> {
  private final Provider<Context> contextProvider;

  private final Provider<AuthTokenStore> tokensProvider;

  private final Provider<SysaTraRepository> repositoryProvider;

  private WishlistPlaceCoordsCache_Factory(Provider<Context> contextProvider,
      Provider<AuthTokenStore> tokensProvider, Provider<SysaTraRepository> repositoryProvider) {
    this.contextProvider = contextProvider;
    this.tokensProvider = tokensProvider;
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public WishlistPlaceCoordsCache get() {
    // Every provider is asked again on each call and this factory keeps no instance, so any reuse
    // of one cache must come from how the component wraps this factory.
    return newInstance(contextProvider.get(), tokensProvider.get(), repositoryProvider.get());
  }

  public static WishlistPlaceCoordsCache_Factory create(Provider<Context> contextProvider,
      Provider<AuthTokenStore> tokensProvider, Provider<SysaTraRepository> repositoryProvider) {
    return new WishlistPlaceCoordsCache_Factory(contextProvider, tokensProvider, repositoryProvider);
  }

  // Arguments go straight to the constructor in the same order, so callers that already hold the
  // three dependencies can skip the factory object.
  public static WishlistPlaceCoordsCache newInstance(Context context, AuthTokenStore tokens,
      SysaTraRepository repository) {
    return new WishlistPlaceCoordsCache(context, tokens, repository);
  }
}
