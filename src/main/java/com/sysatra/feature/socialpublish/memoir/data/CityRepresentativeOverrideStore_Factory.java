/*
 * Supplies CityRepresentativeOverrideStore objects backed by the SysaTraDatabase. Each get() call
 * takes one database value from the provider and hands it to newInstance, which invokes the store
 * constructor.
 */
package com.sysatra.feature.socialpublish.memoir.data;

import com.sysatra.core.database.SysaTraDatabase;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class CityRepresentativeOverrideStore_Factory implements Factory<CityRepresentativeOverrideStore> {
  private final Provider<SysaTraDatabase> databaseProvider;

  private CityRepresentativeOverrideStore_Factory(Provider<SysaTraDatabase> databaseProvider) {
    this.databaseProvider = databaseProvider;
  }

  @Override
  public CityRepresentativeOverrideStore get() {
    // The database provider is queried on every call rather than once, so this factory adds no
    // caching of either the database or the store.
    return newInstance(databaseProvider.get());
  }

  public static CityRepresentativeOverrideStore_Factory create(
      Provider<SysaTraDatabase> databaseProvider) {
    return new CityRepresentativeOverrideStore_Factory(databaseProvider);
  }

  public static CityRepresentativeOverrideStore newInstance(SysaTraDatabase database) {
    return new CityRepresentativeOverrideStore(database);
  }
}
