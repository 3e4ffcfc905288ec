/*
 * Builds WishlistOrganizingMatch objects for Dagger from seven providers: the network repository,
 * the local footprint, photo links, the place-coordinate cache, the recommendation pool cache, the
 * auth token store and the network monitor. create only stores the providers, and nothing is
 * resolved until get runs. get then resolves every provider and hands the results to newInstance,
 * which passes them unchanged to the constructor in the same order.
 */
package com.sysatra.feature.wishlist;

import com.sysatra.core.datastore.AuthTokenStore;
import com.sysatra.core.network.SysaTraRepository;
import com.sysatra.core.network.NetworkMonitor;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class WishlistOrganizingMatch_Factory implements Factory<WishlistOrganizingMatch> {
  /**
   * One provider per constructor argument, declared in constructor order.
   */
  private final Provider<SysaTraRepository> repositoryProvider;

  private final Provider<WishlistLocalFootprint> footprintProvider;

  private final Provider<WishlistPhotoLinks> photoLinksProvider;

  private final Provider<WishlistPlaceCoordsCache> placeCoordsProvider;

  private final Provider<WishlistRecommendationPoolCache> poolCacheProvider;

  private final Provider<AuthTokenStore> tokensProvider;

  private final Provider<NetworkMonitor> networkProvider;

  /**
   * Private, so create is the only way in.
   */
  private WishlistOrganizingMatch_Factory(Provider<SysaTraRepository> repositoryProvider,
      Provider<WishlistLocalFootprint> footprintProvider,
      Provider<WishlistPhotoLinks> photoLinksProvider,
      Provider<WishlistPlaceCoordsCache> placeCoordsProvider,
      Provider<WishlistRecommendationPoolCache> poolCacheProvider,
      Provider<AuthTokenStore> tokensProvider, Provider<NetworkMonitor> networkProvider) {
    this.repositoryProvider = repositoryProvider;
    this.footprintProvider = footprintProvider;
    this.photoLinksProvider = photoLinksProvider;
    this.placeCoordsProvider = placeCoordsProvider;
    this.poolCacheProvider = poolCacheProvider;
    this.tokensProvider = tokensProvider;
    this.networkProvider = networkProvider;
  }

  @Override
  public WishlistOrganizingMatch get() {
    // Resolves all seven providers left to right, in constructor argument order, and builds a new
    // WishlistOrganizingMatch on each call. If one provider throws, construction stops before the
    // later providers are resolved.
    return newInstance(repositoryProvider.get(), footprintProvider.get(), photoLinksProvider.get(), placeCoordsProvider.get(), poolCacheProvider.get(), tokensProvider.get(), networkProvider.get());
  }

  /**
   * Wraps the providers without resolving any, so no dependency is built yet.
   */
  public static WishlistOrganizingMatch_Factory create(
      Provider<SysaTraRepository> repositoryProvider,
      Provider<WishlistLocalFootprint> footprintProvider,
      Provider<WishlistPhotoLinks> photoLinksProvider,
      Provider<WishlistPlaceCoordsCache> placeCoordsProvider,
      Provider<WishlistRecommendationPoolCache> poolCacheProvider,
      Provider<AuthTokenStore> tokensProvider, Provider<NetworkMonitor> networkProvider) {
    return new WishlistOrganizingMatch_Factory(repositoryProvider, footprintProvider, photoLinksProvider, placeCoordsProvider, poolCacheProvider, tokensProvider, networkProvider);
  }

  /**
   * Adding or removing a dependency means changing the fields, the private constructor, create,
   * get and this method together, keeping one order across them.
   */
  public static WishlistOrganizingMatch newInstance(SysaTraRepository repository,
      WishlistLocalFootprint footprint, WishlistPhotoLinks photoLinks,
      WishlistPlaceCoordsCache placeCoordsCache, WishlistRecommendationPoolCache poolCache,
      AuthTokenStore tokens, NetworkMonitor network) {
    return new WishlistOrganizingMatch(repository, footprint, photoLinks, placeCoordsCache, poolCache, tokens, network);
  }
}
