/*
 * Supplies StyleProfileRebuildService objects from the database and an ActivePersonaStore. The
 * providers are read only when get runs. The built service type is consumed by
 * SocialDraftContextAssembler_Factory in this package.
 */
package com.sysatra.feature.socialpublish.service;

import com.sysatra.core.database.SysaTraDatabase;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class StyleProfileRebuildService_Factory implements Factory<StyleProfileRebuildService> {
  private final Provider<SysaTraDatabase> databaseProvider;

  private final Provider<ActivePersonaStore> activePersonaStoreProvider;

  private StyleProfileRebuildService_Factory(Provider<SysaTraDatabase> databaseProvider,
      Provider<ActivePersonaStore> activePersonaStoreProvider) {
    this.databaseProvider = databaseProvider;
    this.activePersonaStoreProvider = activePersonaStoreProvider;
  }

  @Override
  public StyleProfileRebuildService get() {
    // The database is resolved first, then the active persona store. Every call constructs a new
    // rebuild service.
    return newInstance(databaseProvider.get(), activePersonaStoreProvider.get());
  }

  public static StyleProfileRebuildService_Factory create(
      Provider<SysaTraDatabase> databaseProvider,
      Provider<ActivePersonaStore> activePersonaStoreProvider) {
    return new StyleProfileRebuildService_Factory(databaseProvider, activePersonaStoreProvider);
  }

  public static StyleProfileRebuildService newInstance(SysaTraDatabase database,
      ActivePersonaStore activePersonaStore) {
    // Takes ready objects in constructor order, database then active persona store, so no
    // providers are needed.
    return new StyleProfileRebuildService(database, activePersonaStore);
  }
}
