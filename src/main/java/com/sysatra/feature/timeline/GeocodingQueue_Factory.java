/*
 * Builds GeocodingQueue from five providers covering storage, local enrichment, geocoding
 * resolution, the repository and a batch event bus. create() keeps the providers. Each get()
 * resolves all five in constructor order and passes them to newInstance(), which calls the
 * constructor directly.
 */
package com.sysatra.feature.timeline;

import com.sysatra.core.database.SysaTraDatabase;
import com.sysatra.core.datastore.LibraryIndexBatchEventBus;
import com.sysatra.core.network.SysaTraRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class GeocodingQueue_Factory implements Factory<GeocodingQueue> {
  private final Provider<SysaTraDatabase> databaseProvider;

  private final Provider<LocalAssetGeocodingEnricher> enricherProvider;

  private final Provider<PhotoGeocodingResolver> geocodingResolverProvider;

  private final Provider<SysaTraRepository> repositoryProvider;

  private final Provider<LibraryIndexBatchEventBus> eventBusProvider;

  /**
   * The argument order must stay the same across this constructor, create(), get() and
   * newInstance(). All four pass providers or their values by position, so a swap between two
   * parameters of the same type would go unnoticed.
   */
  private GeocodingQueue_Factory(Provider<SysaTraDatabase> databaseProvider,
      Provider<LocalAssetGeocodingEnricher> enricherProvider,
      Provider<PhotoGeocodingResolver> geocodingResolverProvider,
      Provider<SysaTraRepository> repositoryProvider,
      Provider<LibraryIndexBatchEventBus> eventBusProvider) {
    this.databaseProvider = databaseProvider;
    this.enricherProvider = enricherProvider;
    this.geocodingResolverProvider = geocodingResolverProvider;
    this.repositoryProvider = repositoryProvider;
    this.eventBusProvider = eventBusProvider;
  }

  @Override
  public GeocodingQueue get() {
    // Every dependency is resolved at each call, so each queue receives whatever the providers
    // return at that time. If a dependency is bound as shared, that shared object is what the
    // queue gets.
    return newInstance(databaseProvider.get(), enricherProvider.get(), geocodingResolverProvider.get(), repositoryProvider.get(), eventBusProvider.get());
  }

  public static GeocodingQueue_Factory create(Provider<SysaTraDatabase> databaseProvider,
      Provider<LocalAssetGeocodingEnricher> enricherProvider,
      Provider<PhotoGeocodingResolver> geocodingResolverProvider,
      Provider<SysaTraRepository> repositoryProvider,
      Provider<LibraryIndexBatchEventBus> eventBusProvider) {
    return new GeocodingQueue_Factory(databaseProvider, enricherProvider, geocodingResolverProvider, repositoryProvider, eventBusProvider);
  }

  public static GeocodingQueue newInstance(SysaTraDatabase database,
      LocalAssetGeocodingEnricher enricher, PhotoGeocodingResolver geocodingResolver,
      SysaTraRepository repository, LibraryIndexBatchEventBus eventBus) {
    return new GeocodingQueue(database, enricher, geocodingResolver, repository, eventBus);
  }
}
