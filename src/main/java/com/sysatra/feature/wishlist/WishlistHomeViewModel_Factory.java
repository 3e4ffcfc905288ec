/*
 * Assembles WishlistHomeViewModel from nine providers: the repository, local footprint, photo
 * links, photo auto-bind runner, place coordinate cache, recommendation pool cache, not-interested
 * store, mutations and changes. The graph calls create() with the providers, and each get()
 * resolves all nine before newInstance() hands them to the constructor. Several of these types
 * also feed other view models in this package, such as WishlistLocalFootprint, WishlistPhotoLinks,
 * WishlistMutations and WishlistChanges. Their bindings, not this factory, decide whether those
 * instances are shared between screens.
 */
package com.sysatra.feature.wishlist;

import com.sysatra.core.network.SysaTraRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class WishlistHomeViewModel_Factory implements Factory<WishlistHomeViewModel> {
  private final Provider<SysaTraRepository> repositoryProvider;

  private final Provider<WishlistLocalFootprint> footprintProvider;

  private final Provider<WishlistPhotoLinks> photoLinksProvider;

  private final Provider<WishlistPhotoAutoBindRunner> autoBindProvider;

  private final Provider<WishlistPlaceCoordsCache> placeCoordsProvider;

  private final Provider<WishlistRecommendationPoolCache> recommendationPoolCacheProvider;

  private final Provider<WishlistNotInterestedStore> notInterestedProvider;

  private final Provider<WishlistMutations> mutationsProvider;

  private final Provider<WishlistChanges> changesProvider;

  /**
   * Only stores the providers; nothing is resolved at construction.
   */
  private WishlistHomeViewModel_Factory(Provider<SysaTraRepository> repositoryProvider,
      Provider<WishlistLocalFootprint> footprintProvider,
      Provider<WishlistPhotoLinks> photoLinksProvider,
      Provider<WishlistPhotoAutoBindRunner> autoBindProvider,
      Provider<WishlistPlaceCoordsCache> placeCoordsProvider,
      Provider<WishlistRecommendationPoolCache> recommendationPoolCacheProvider,
      Provider<WishlistNotInterestedStore> notInterestedProvider,
      Provider<WishlistMutations> mutationsProvider, Provider<WishlistChanges> changesProvider) {
    this.repositoryProvider = repositoryProvider;
    this.footprintProvider = footprintProvider;
    this.photoLinksProvider = photoLinksProvider;
    this.autoBindProvider = autoBindProvider;
    this.placeCoordsProvider = placeCoordsProvider;
    this.recommendationPoolCacheProvider = recommendationPoolCacheProvider;
    this.notInterestedProvider = notInterestedProvider;
    this.mutationsProvider = mutationsProvider;
    this.changesProvider = changesProvider;
  }

  @Override
  public WishlistHomeViewModel get() {
    // Resolution happens on every call, in constructor order. Each call therefore returns a new
    // view model built from whatever the nine providers yield at that moment.
    return newInstance(repositoryProvider.get(), footprintProvider.get(), photoLinksProvider.get(), autoBindProvider.get(), placeCoordsProvider.get(), recommendationPoolCacheProvider.get(), notInterestedProvider.get(), mutationsProvider.get(), changesProvider.get());
  }

  /**
   * Static entry used by the graph, which keeps the constructor private.
   */
  public static WishlistHomeViewModel_Factory create(
      Provider<SysaTraRepository> repositoryProvider,
      Provider<WishlistLocalFootprint> footprintProvider,
      Provider<WishlistPhotoLinks> photoLinksProvider,
      Provider<WishlistPhotoAutoBindRunner> autoBindProvider,
      Provider<WishlistPlaceCoordsCache> placeCoordsProvider,
      Provider<WishlistRecommendationPoolCache> recommendationPoolCacheProvider,
      Provider<WishlistNotInterestedStore> notInterestedProvider,
      Provider<WishlistMutations> mutationsProvider, Provider<WishlistChanges> changesProvider) {
    return new WishlistHomeViewModel_Factory(repositoryProvider, footprintProvider, photoLinksProvider, autoBindProvider, placeCoordsProvider, recommendationPoolCacheProvider, notInterestedProvider, mutationsProvider, changesProvider);
  }

  /**
   * Builds the view model from dependencies already obtained. This parameter list must stay
   * aligned with the view model constructor's, because both get() and this method depend on that
   * order.
   */
  public static WishlistHomeViewModel newInstance(SysaTraRepository repository,
      WishlistLocalFootprint footprint, WishlistPhotoLinks photoLinks,
      WishlistPhotoAutoBindRunner autoBind, WishlistPlaceCoordsCache placeCoordsCache,
      WishlistRecommendationPoolCache recommendationPoolCache,
      WishlistNotInterestedStore notInterestedStore, WishlistMutations mutations,
      WishlistChanges changes) {
    return new WishlistHomeViewModel(repository, footprint, photoLinks, autoBind, placeCoordsCache, recommendationPoolCache, notInterestedStore, mutations, changes);
  }
}
