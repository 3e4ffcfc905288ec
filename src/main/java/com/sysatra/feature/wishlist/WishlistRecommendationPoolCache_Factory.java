/*
 * Supplies WishlistRecommendationPoolCache to Dagger from a single AuthTokenStore provider; get
 * reads the store and passes it to newInstance, which calls the constructor.
 */
package com.sysatra.feature.wishlist;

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
public final class WishlistRecommendationPoolCache_Factory implements Factory<WishlistRecommendationPoolCache> {
  private final Provider<AuthTokenStore> tokensProvider;

  private WishlistRecommendationPoolCache_Factory(Provider<AuthTokenStore> tokensProvider) {
    this.tokensProvider = tokensProvider;
  }

  @Override
  public WishlistRecommendationPoolCache get() {
    // The store is fetched anew on every call and this factory holds no cache instance, so sharing
    // one pool cache depends on the scope the component applies.
    return newInstance(tokensProvider.get());
  }

  public static WishlistRecommendationPoolCache_Factory create(
      Provider<AuthTokenStore> tokensProvider) {
    return new WishlistRecommendationPoolCache_Factory(tokensProvider);
  }

  public static WishlistRecommendationPoolCache newInstance(AuthTokenStore tokens) {
    return new WishlistRecommendationPoolCache(tokens);
  }
}
