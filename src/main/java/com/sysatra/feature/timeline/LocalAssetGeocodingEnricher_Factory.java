/*
 * Builds LocalAssetGeocodingEnricher from a database provider. get() resolves the database at each
 * call and passes it to newInstance(), which calls the constructor.
 */
package com.sysatra.feature.timeline;

import com.sysatra.core.database.SysaTraDatabase;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class LocalAssetGeocodingEnricher_Factory implements Factory<LocalAssetGeocodingEnricher> {
  private final Provider<SysaTraDatabase> databaseProvider;

  private LocalAssetGeocodingEnricher_Factory(Provider<SysaTraDatabase> databaseProvider) {
    this.databaseProvider = databaseProvider;
  }

  @Override
  public LocalAssetGeocodingEnricher get() {
    return newInstance(databaseProvider.get());
  }

  public static LocalAssetGeocodingEnricher_Factory create(
      Provider<SysaTraDatabase> databaseProvider) {
    return new LocalAssetGeocodingEnricher_Factory(databaseProvider);
  }

  /**
   * Can be called directly with a database already in hand, which bypasses the provider.
   */
  public static LocalAssetGeocodingEnricher newInstance(SysaTraDatabase database) {
    return new LocalAssetGeocodingEnricher(database);
  }
}
