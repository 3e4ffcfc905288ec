/*
 * Supplies MemoirSelfPresenceResolver objects to Dagger from the app database and a MePersonStore.
 * create keeps both providers, and each get builds a new resolver through newInstance.
 */
package com.sysatra.feature.socialpublish.memoir.service;

import com.sysatra.core.database.SysaTraDatabase;
import com.sysatra.core.datastore.MePersonStore;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class MemoirSelfPresenceResolver_Factory implements Factory<MemoirSelfPresenceResolver> {
  private final Provider<SysaTraDatabase> databaseProvider;

  private final Provider<MePersonStore> mePersonStoreProvider;

  private MemoirSelfPresenceResolver_Factory(Provider<SysaTraDatabase> databaseProvider,
      Provider<MePersonStore> mePersonStoreProvider) {
    this.databaseProvider = databaseProvider;
    this.mePersonStoreProvider = mePersonStoreProvider;
  }

  @Override
  public MemoirSelfPresenceResolver get() {
    // Resolves the database before the person store, matching the constructor's parameter order.
    // Both are looked up again on every call rather than held by the factory.
    return newInstance(databaseProvider.get(), mePersonStoreProvider.get());
  }

  public static MemoirSelfPresenceResolver_Factory create(
      Provider<SysaTraDatabase> databaseProvider,
      Provider<MePersonStore> mePersonStoreProvider) {
    return new MemoirSelfPresenceResolver_Factory(databaseProvider, mePersonStoreProvider);
  }

  public static MemoirSelfPresenceResolver newInstance(SysaTraDatabase database,
      MePersonStore mePersonStore) {
    return new MemoirSelfPresenceResolver(database, mePersonStore);
  }
}
