/*
 * Supplies MemoirStyleLearningBridge objects to Dagger from a database provider and an
 * ActivePersonaStore provider. create stores both providers. get reads them, database first, and
 * passes the values to newInstance, which calls the bridge's constructor.
 */
package com.sysatra.feature.socialpublish.service;

import com.sysatra.core.database.SysaTraDatabase;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class MemoirStyleLearningBridge_Factory implements Factory<MemoirStyleLearningBridge> {
  private final Provider<SysaTraDatabase> databaseProvider;

  private final Provider<ActivePersonaStore> activePersonaStoreProvider;

  private MemoirStyleLearningBridge_Factory(Provider<SysaTraDatabase> databaseProvider,
      Provider<ActivePersonaStore> activePersonaStoreProvider) {
    this.databaseProvider = databaseProvider;
    this.activePersonaStoreProvider = activePersonaStoreProvider;
  }

  @Override
  public MemoirStyleLearningBridge get() {
    // The providers are read again on every call, so each new bridge gets whatever database and
    // persona store the bindings hand out at that time.
    return newInstance(databaseProvider.get(), activePersonaStoreProvider.get());
  }

  public static MemoirStyleLearningBridge_Factory create(Provider<SysaTraDatabase> databaseProvider,
      Provider<ActivePersonaStore> activePersonaStoreProvider) {
    return new MemoirStyleLearningBridge_Factory(databaseProvider, activePersonaStoreProvider);
  }

  public static MemoirStyleLearningBridge newInstance(SysaTraDatabase database,
      ActivePersonaStore activePersonaStore) {
    return new MemoirStyleLearningBridge(database, activePersonaStore);
  }
}
