/*
 * Supplies NearbyPOISearchService objects to Dagger from a SysaTraRepository provider. create
 * wraps the provider, and get fetches a repository on each call and passes it to newInstance,
 * which invokes the constructor.
 */
package com.sysatra.feature.socialpublish.service.place;

import com.sysatra.core.network.SysaTraRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class NearbyPOISearchService_Factory implements Factory<NearbyPOISearchService> {
  private final Provider<SysaTraRepository> repositoryProvider;

  private NearbyPOISearchService_Factory(Provider<SysaTraRepository> repositoryProvider) {
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public NearbyPOISearchService get() {
    return newInstance(repositoryProvider.get());
  }

  public static NearbyPOISearchService_Factory create(
      Provider<SysaTraRepository> repositoryProvider) {
    return new NearbyPOISearchService_Factory(repositoryProvider);
  }

  /**
   * This static entry point needs no provider and takes a repository that has already been
   * obtained.
   */
  public static NearbyPOISearchService newInstance(SysaTraRepository repository) {
    return new NearbyPOISearchService(repository);
  }
}
