/*
 * Creates PhotoLocalityIndex instances for Dagger from a PhotoGeocodingResolver provider and a
 * SysaTraDatabase provider. get resolves both on every call and passes them to newInstance, which
 * calls the constructor.
 */
package com.sysatra.feature.timeline;

import com.sysatra.core.database.SysaTraDatabase;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class PhotoLocalityIndex_Factory implements Factory<PhotoLocalityIndex> {
  private final Provider<PhotoGeocodingResolver> geocodingResolverProvider;

  private final Provider<SysaTraDatabase> databaseProvider;

  private PhotoLocalityIndex_Factory(Provider<PhotoGeocodingResolver> geocodingResolverProvider,
      Provider<SysaTraDatabase> databaseProvider) {
    this.geocodingResolverProvider = geocodingResolverProvider;
    this.databaseProvider = databaseProvider;
  }

  /**
   * A new index is built on every call. The geocoding resolver is resolved before the database,
   * following argument order.
   */
  @Override
  public PhotoLocalityIndex get() {
    return newInstance(geocodingResolverProvider.get(), databaseProvider.get());
  }

  public static PhotoLocalityIndex_Factory create(
      Provider<PhotoGeocodingResolver> geocodingResolverProvider,
      Provider<SysaTraDatabase> databaseProvider) {
    return new PhotoLocalityIndex_Factory(geocodingResolverProvider, databaseProvider);
  }

  /**
   * Accepts already-built dependencies directly, bypassing the providers.
   */
  public static PhotoLocalityIndex newInstance(PhotoGeocodingResolver geocodingResolver,
      SysaTraDatabase database) {
    return new PhotoLocalityIndex(geocodingResolver, database);
  }
}
