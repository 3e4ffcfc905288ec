/*
 * Builds WishlistDiscoverViewModel instances from eight providers: the repository, local
 * footprint, photo links, photo auto-binding, a place coordinates cache, a not-interested store,
 * mutations and WishlistChanges. create stores the providers without resolving them. Every get
 * call pulls one value from each provider and hands all eight to newInstance, giving a new view
 * model per call.
 */
package com.sysatra.feature.wishlist;

import com.sysatra.core.network.SysaTraRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class WishlistDiscoverViewModel_Factory implements Factory<WishlistDiscoverViewModel> {
  private final Provider<SysaTraRepository> repositoryProvider;

  private final Provider<WishlistLocalFootprint> footprintProvider;

  private final Provider<WishlistPhotoLinks> photoLinksProvider;

  private final Provider<WishlistPhotoAutoBindRunner> autoBindProvider;

  private final Provider<WishlistPlaceCoordsCache> placeCoordsProvider;

  private final Provider<WishlistNotInterestedStore> notInterestedProvider;

  private final Provider<WishlistMutations> mutationsProvider;

  /**
   * WishlistChanges_Factory.get builds a new WishlistChanges each time. Whether view models share
   * one instance therefore depends on how this provider is scoped where it is bound.
   */
  private final Provider<WishlistChanges> changesProvider;

  private WishlistDiscoverViewModel_Factory(Provider<SysaTraRepository> repositoryProvider,
      Provider<WishlistLocalFootprint> footprintProvider,
      Provider<WishlistPhotoLinks> photoLinksProvider,
      Provider<WishlistPhotoAutoBindRunner> autoBindProvider,
      Provider<WishlistPlaceCoordsCache> placeCoordsProvider,
      Provider<WishlistNotInterestedStore> notInterestedProvider,
      Provider<WishlistMutations> mutationsProvider, Provider<WishlistChanges> changesProvider) {
    this.repositoryProvider = repositoryProvider;
    this.footprintProvider = footprintProvider;
    this.photoLinksProvider = photoLinksProvider;
    this.autoBindProvider = autoBindProvider;
    this.placeCoordsProvider = placeCoordsProvider;
    this.notInterestedProvider = notInterestedProvider;
    this.mutationsProvider = mutationsProvider;
    this.changesProvider = changesProvider;
  }

  @Override
  public WishlistDiscoverViewModel get() {
    // Values are read in field order and passed by position, so this order must stay aligned with
    // the constructor. A provider that throws aborts construction.
    return newInstance(repositoryProvider.get(), footprintProvider.get(), photoLinksProvider.get(), autoBindProvider.get(), placeCoordsProvider.get(), notInterestedProvider.get(), mutationsProvider.get(), changesProvider.get());
  }

  /**
   * Adding a dependency means updating the field, the constructor, this method, get and
   * newInstance together.
   */
  public static WishlistDiscoverViewModel_Factory create(
      Provider<SysaTraRepository> repositoryProvider,
      Provider<WishlistLocalFootprint> footprintProvider,
      Provider<WishlistPhotoLinks> photoLinksProvider,
      Provider<WishlistPhotoAutoBindRunner> autoBindProvider,
      Provider<WishlistPlaceCoordsCache> placeCoordsProvider,
      Provider<WishlistNotInterestedStore> notInterestedProvider,
      Provider<WishlistMutations> mutationsProvider, Provider<WishlistChanges> changesProvider) {
    return new WishlistDiscoverViewModel_Factory(repositoryProvider, footprintProvider, photoLinksProvider, autoBindProvider, placeCoordsProvider, notInterestedProvider, mutationsProvider, changesProvider);
  }

  /**
   * Lets callers that already own all eight dependencies build the view model directly.
   */
  public static WishlistDiscoverViewModel newInstance(SysaTraRepository repository,
      WishlistLocalFootprint footprint, WishlistPhotoLinks photoLinks,
      WishlistPhotoAutoBindRunner autoBind, WishlistPlaceCoordsCache placeCoords,
      WishlistNotInterestedStore notInterested, WishlistMutations mutations,
      WishlistChanges changes) {
    return new WishlistDiscoverViewModel(repository, footprint, photoLinks, autoBind, placeCoords, notInterested, mutations, changes);
  }
}
