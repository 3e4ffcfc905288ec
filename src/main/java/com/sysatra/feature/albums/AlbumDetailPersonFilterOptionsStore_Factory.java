/*
 * Builds AlbumDetailPersonFilterOptionsStore objects for Dagger from a SysaTraDatabase reached
 * through a provider. create() wraps the provider, and each get() asks it for a database and
 * passes that database to newInstance().
 */
package com.sysatra.feature.albums;

import com.sysatra.core.database.SysaTraDatabase;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class AlbumDetailPersonFilterOptionsStore_Factory implements Factory<AlbumDetailPersonFilterOptionsStore> {
  private final Provider<SysaTraDatabase> databaseProvider;

  private AlbumDetailPersonFilterOptionsStore_Factory(Provider<SysaTraDatabase> databaseProvider) {
    this.databaseProvider = databaseProvider;
  }

  @Override
  public AlbumDetailPersonFilterOptionsStore get() {
    // The provider is queried on every call, so whether stores share one database depends on how
    // SysaTraDatabase is bound.
    return newInstance(databaseProvider.get());
  }

  public static AlbumDetailPersonFilterOptionsStore_Factory create(
      Provider<SysaTraDatabase> databaseProvider) {
    return new AlbumDetailPersonFilterOptionsStore_Factory(databaseProvider);
  }

  public static AlbumDetailPersonFilterOptionsStore newInstance(SysaTraDatabase database) {
    return new AlbumDetailPersonFilterOptionsStore(database);
  }
}
