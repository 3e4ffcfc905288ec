/*
 * Builds AlbumRecommendationStore for Dagger from an Android Context and the SysaTraDatabase. get
 * resolves the Context provider before the database provider and passes both to newInstance, which
 * constructs a fresh store.
 */
package com.sysatra.feature.albums;

import android.content.Context;

import com.sysatra.core.database.SysaTraDatabase;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class AlbumRecommendationStore_Factory implements Factory<AlbumRecommendationStore> {
  private final Provider<Context> contextProvider;

  private final Provider<SysaTraDatabase> databaseProvider;

  private AlbumRecommendationStore_Factory(Provider<Context> contextProvider,
      Provider<SysaTraDatabase> databaseProvider) {
    this.contextProvider = contextProvider;
    this.databaseProvider = databaseProvider;
  }

  @Override
  public AlbumRecommendationStore get() {
    // Each call constructs a new store, so any single shared instance has to come from caching
    // outside this factory.
    return newInstance(contextProvider.get(), databaseProvider.get());
  }

  public static AlbumRecommendationStore_Factory create(Provider<Context> contextProvider,
      Provider<SysaTraDatabase> databaseProvider) {
    return new AlbumRecommendationStore_Factory(contextProvider, databaseProvider);
  }

  public static AlbumRecommendationStore newInstance(Context context, SysaTraDatabase database) {
    return new AlbumRecommendationStore(context, database);
  }
}
