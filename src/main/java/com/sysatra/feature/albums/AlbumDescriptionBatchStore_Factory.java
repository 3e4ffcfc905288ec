package com.sysatra.feature.albums;

import com.sysatra.core.database.SysaTraDatabase;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class AlbumDescriptionBatchStore_Factory implements Factory<AlbumDescriptionBatchStore> {
  private final Provider<SysaTraDatabase> databaseProvider;

  private AlbumDescriptionBatchStore_Factory(Provider<SysaTraDatabase> databaseProvider) {
    this.databaseProvider = databaseProvider;
  }

  @Override
  public AlbumDescriptionBatchStore get() {
    // Each call constructs a new batch store over the SysaTraDatabase from the provider. Nothing
    // is cached in this factory.
    return newInstance(databaseProvider.get());
  }

  public static AlbumDescriptionBatchStore_Factory create(
      Provider<SysaTraDatabase> databaseProvider) {
    return new AlbumDescriptionBatchStore_Factory(databaseProvider);
  }

  public static AlbumDescriptionBatchStore newInstance(SysaTraDatabase database) {
    return new AlbumDescriptionBatchStore(database);
  }
}
