/*
 * Builds WishlistMyCityViewModel instances for Dagger from a SysaTraRepository and a
 * NearbyDeviceLocationClient, which comes from the timeline feature package. create stores the two
 * providers, and get resolves them and passes them to newInstance, which invokes the constructor
 * directly.
 */
package com.sysatra.feature.wishlist;

import com.sysatra.core.network.SysaTraRepository;
import com.sysatra.feature.timeline.NearbyDeviceLocationClient;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class WishlistMyCityViewModel_Factory implements Factory<WishlistMyCityViewModel> {
  private final Provider<SysaTraRepository> repositoryProvider;

  private final Provider<NearbyDeviceLocationClient> locationClientProvider;

  private WishlistMyCityViewModel_Factory(Provider<SysaTraRepository> repositoryProvider,
      Provider<NearbyDeviceLocationClient> locationClientProvider) {
    this.repositoryProvider = repositoryProvider;
    this.locationClientProvider = locationClientProvider;
  }

  @Override
  public WishlistMyCityViewModel get() {
    // Each call yields a new view model, and the repository provider is resolved before the
    // location client.
    return newInstance(repositoryProvider.get(), locationClientProvider.get());
  }

  public static WishlistMyCityViewModel_Factory create(
      Provider<SysaTraRepository> repositoryProvider,
      Provider<NearbyDeviceLocationClient> locationClientProvider) {
    return new WishlistMyCityViewModel_Factory(repositoryProvider, locationClientProvider);
  }

  /**
   * Lets callers that already hold both objects skip the providers.
   */
  public static WishlistMyCityViewModel newInstance(SysaTraRepository repository,
      NearbyDeviceLocationClient locationClient) {
    return new WishlistMyCityViewModel(repository, locationClient);
  }
}
