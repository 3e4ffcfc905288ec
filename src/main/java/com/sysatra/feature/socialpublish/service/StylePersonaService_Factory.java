/*
 * Supplies StylePersonaService objects from a database, an ActivePersonaStore and a
 * StylePersonaSyncService. get resolves the three providers in that order and passes them to
 * newInstance, which calls the service constructor. The sync service type is built by
 * StylePersonaSyncService_Factory from six dependencies, including this same database and active
 * persona store types.
 */
package com.sysatra.feature.socialpublish.service;

import com.sysatra.core.database.SysaTraDatabase;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class StylePersonaService_Factory implements Factory<StylePersonaService> {
  private final Provider<SysaTraDatabase> databaseProvider;

  private final Provider<ActivePersonaStore> activePersonaStoreProvider;

  private final Provider<StylePersonaSyncService> syncServiceProvider;

  private StylePersonaService_Factory(Provider<SysaTraDatabase> databaseProvider,
      Provider<ActivePersonaStore> activePersonaStoreProvider,
      Provider<StylePersonaSyncService> syncServiceProvider) {
    this.databaseProvider = databaseProvider;
    this.activePersonaStoreProvider = activePersonaStoreProvider;
    this.syncServiceProvider = syncServiceProvider;
  }

  @Override
  public StylePersonaService get() {
    // Resolving the sync service provider may in turn build its own six dependencies. Any failure
    // there surfaces from this call.
    return newInstance(databaseProvider.get(), activePersonaStoreProvider.get(), syncServiceProvider.get());
  }

  public static StylePersonaService_Factory create(Provider<SysaTraDatabase> databaseProvider,
      Provider<ActivePersonaStore> activePersonaStoreProvider,
      Provider<StylePersonaSyncService> syncServiceProvider) {
    return new StylePersonaService_Factory(databaseProvider, activePersonaStoreProvider, syncServiceProvider);
  }

  public static StylePersonaService newInstance(SysaTraDatabase database,
      ActivePersonaStore activePersonaStore, StylePersonaSyncService syncService) {
    // The argument order (database, active persona store, sync service) must match the service
    // constructor.
    return new StylePersonaService(database, activePersonaStore, syncService);
  }
}
