/*
 * Builds AlbumLifecycleBatchStore objects for Dagger by taking a SysaTraDatabase from the injected
 * provider on each get call and passing it to the store's constructor.
 */
package com.sysatra.feature.albums;

import com.sysatra.core.database.SysaTraDatabase;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class AlbumLifecycleBatchStore_Factory implements Factory<AlbumLifecycleBatchStore> {
  private final Provider<SysaTraDatabase> databaseProvider;

  private AlbumLifecycleBatchStore_Factory(Provider<SysaTraDatabase> databaseProvider) {
    this.databaseProvider = databaseProvider;
  }

  @Override
  public AlbumLifecycleBatchStore get() {
    // The database is fetched at call time, not when the factory is made, so the provider decides
    // whether successive stores see the same database.
    return newInstance(databaseProvider.get());
  }

  public static AlbumLifecycleBatchStore_Factory create(
      Provider<SysaTraDatabase> databaseProvider) {
    return new AlbumLifecycleBatchStore_Factory(databaseProvider);
  }

  public static AlbumLifecycleBatchStore newInstance(SysaTraDatabase database) {
    return new AlbumLifecycleBatchStore(database);
  }
}
