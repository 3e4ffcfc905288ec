/*
 * Dagger factory for PlaceRecognitionCandidateFinder, which takes a nearby POI search service, the
 * core network repository and a PlaceAddressGeocoder. create() stores three providers, and get()
 * reads each of them once and hands the results to newInstance. PlaceRecognitionViewModel_Factory,
 * further down, takes a provider of the finder this factory builds.
 */
package com.sysatra.feature.timeline.place;

import com.sysatra.core.network.SysaTraRepository;
import com.sysatra.feature.socialpublish.service.place.NearbyPOISearchService;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class PlaceRecognitionCandidateFinder_Factory implements Factory<PlaceRecognitionCandidateFinder> {
  private final Provider<NearbyPOISearchService> nearbySearchProvider;

  /**
   * SysaTraRepository comes from the core network package. The same type is also a dependency of
   * PlaceRecognitionViewModel.
   */
  private final Provider<SysaTraRepository> repositoryProvider;

  private final Provider<PlaceAddressGeocoder> geocoderProvider;

  private PlaceRecognitionCandidateFinder_Factory(
      Provider<NearbyPOISearchService> nearbySearchProvider,
      Provider<SysaTraRepository> repositoryProvider,
      Provider<PlaceAddressGeocoder> geocoderProvider) {
    this.nearbySearchProvider = nearbySearchProvider;
    this.repositoryProvider = repositoryProvider;
    this.geocoderProvider = geocoderProvider;
  }

  @Override
  public PlaceRecognitionCandidateFinder get() {
    // Pulls the three dependencies in constructor order: search service, repository, then
    // geocoder. If any provider throws, no finder is built.
    return newInstance(nearbySearchProvider.get(), repositoryProvider.get(), geocoderProvider.get());
  }

  public static PlaceRecognitionCandidateFinder_Factory create(
      Provider<NearbyPOISearchService> nearbySearchProvider,
      Provider<SysaTraRepository> repositoryProvider,
      Provider<PlaceAddressGeocoder> geocoderProvider) {
    return new PlaceRecognitionCandidateFinder_Factory(nearbySearchProvider, repositoryProvider, geocoderProvider);
  }

  public static PlaceRecognitionCandidateFinder newInstance(NearbyPOISearchService nearbySearch,
      SysaTraRepository repository, PlaceAddressGeocoder geocoder) {
    return new PlaceRecognitionCandidateFinder(nearbySearch, repository, geocoder);
  }
}
