/*
 * Builds WishlistDetailViewModel instances from nine providers: the repository, local footprint,
 * photo links, mutations, manual visits, photo auto-binding, device location, the city index and a
 * share runner. create only records the providers. Each get call asks all nine for a value and
 * passes them to newInstance, so every call produces a separate view model. Provider values are
 * read in field order, which matches the constructor's parameter order.
 */
package com.sysatra.feature.wishlist;

import com.sysatra.core.network.SysaTraRepository;
import com.sysatra.feature.timeline.NearbyDeviceLocationClient;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class WishlistDetailViewModel_Factory implements Factory<WishlistDetailViewModel> {
  private final Provider<SysaTraRepository> repositoryProvider;

  private final Provider<WishlistLocalFootprint> footprintProvider;

  private final Provider<WishlistPhotoLinks> photoLinksProvider;

  private final Provider<WishlistMutations> mutationsProvider;

  private final Provider<WishlistManualVisitStore> manualVisitsProvider;

  private final Provider<WishlistPhotoAutoBindRunner> autoBindProvider;

  /**
   * The location client comes from the timeline feature package, so this factory depends on that
   * package as well as on the wishlist types.
   */
  private final Provider<NearbyDeviceLocationClient> locationProvider;

  private final Provider<WishlistCityIndexStore> cityIndexProvider;

  private final Provider<WishlistWeChatShareRunner> weChatShareProvider;

  private WishlistDetailViewModel_Factory(Provider<SysaTraRepository> repositoryProvider,
      Provider<WishlistLocalFootprint> footprintProvider,
      Provider<WishlistPhotoLinks> photoLinksProvider, Provider<WishlistMutations> mutationsProvider,
      Provider<WishlistManualVisitStore> manualVisitsProvider,
      Provider<WishlistPhotoAutoBindRunner> autoBindProvider,
      Provider<NearbyDeviceLocationClient> locationProvider,
      Provider<WishlistCityIndexStore> cityIndexProvider,
      Provider<WishlistWeChatShareRunner> weChatShareProvider) {
    this.repositoryProvider = repositoryProvider;
    this.footprintProvider = footprintProvider;
    this.photoLinksProvider = photoLinksProvider;
    this.mutationsProvider = mutationsProvider;
    this.manualVisitsProvider = manualVisitsProvider;
    this.autoBindProvider = autoBindProvider;
    this.locationProvider = locationProvider;
    this.cityIndexProvider = cityIndexProvider;
    this.weChatShareProvider = weChatShareProvider;
  }

  @Override
  public WishlistDetailViewModel get() {
    // All nine providers are resolved eagerly on each call. If any get throws, no view model is
    // built and the exception reaches the caller.
    return newInstance(repositoryProvider.get(), footprintProvider.get(), photoLinksProvider.get(), mutationsProvider.get(), manualVisitsProvider.get(), autoBindProvider.get(), locationProvider.get(), cityIndexProvider.get(), weChatShareProvider.get());
  }

  /**
   * The parameter order mirrors newInstance and the view model constructor. Adding a dependency
   * means updating the field, the constructor, this method, get and newInstance together.
   */
  public static WishlistDetailViewModel_Factory create(
      Provider<SysaTraRepository> repositoryProvider,
      Provider<WishlistLocalFootprint> footprintProvider,
      Provider<WishlistPhotoLinks> photoLinksProvider,
      Provider<WishlistMutations> mutationsProvider,
      Provider<WishlistManualVisitStore> manualVisitsProvider,
      Provider<WishlistPhotoAutoBindRunner> autoBindProvider,
      Provider<NearbyDeviceLocationClient> locationProvider,
      Provider<WishlistCityIndexStore> cityIndexProvider,
      Provider<WishlistWeChatShareRunner> weChatShareProvider) {
    return new WishlistDetailViewModel_Factory(repositoryProvider, footprintProvider, photoLinksProvider, mutationsProvider, manualVisitsProvider, autoBindProvider, locationProvider, cityIndexProvider, weChatShareProvider);
  }

  /**
   * Direct construction path for callers that already hold all nine dependencies and need no
   * providers.
   */
  public static WishlistDetailViewModel newInstance(SysaTraRepository repository,
      WishlistLocalFootprint footprint, WishlistPhotoLinks photoLinks,
      WishlistMutations mutations, WishlistManualVisitStore manualVisits,
      WishlistPhotoAutoBindRunner autoBind, NearbyDeviceLocationClient location,
      WishlistCityIndexStore cityIndex, WishlistWeChatShareRunner weChatShare) {
    return new WishlistDetailViewModel(repository, footprint, photoLinks, mutations, manualVisits, autoBind, location, cityIndex, weChatShare);
  }
}
