/*
 * Supplies StylePersonaSyncService objects from six dependencies: the database, a
 * StylePersonaRemoteAPI, an AuthTokenStore, a SysaTraRepository, an ActivePersonaStore and a
 * StylePersonaStarterSeeder. Two of these types are built by other factories in this document: the
 * remote API from an OkHttpClient, and the seeder from a Context and the database. The factory
 * stores the six providers and resolves them only in get. The service type in turn feeds
 * StylePersonaService_Factory.
 */
package com.sysatra.feature.socialpublish.service;

import com.sysatra.core.database.SysaTraDatabase;
import com.sysatra.core.datastore.AuthTokenStore;
import com.sysatra.core.network.SysaTraRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class StylePersonaSyncService_Factory implements Factory<StylePersonaSyncService> {
  private final Provider<SysaTraDatabase> databaseProvider;

  private final Provider<StylePersonaRemoteAPI> remoteProvider;

  private final Provider<AuthTokenStore> tokenStoreProvider;

  private final Provider<SysaTraRepository> repositoryProvider;

  private final Provider<ActivePersonaStore> activePersonaStoreProvider;

  private final Provider<StylePersonaStarterSeeder> starterSeederProvider;

  private StylePersonaSyncService_Factory(Provider<SysaTraDatabase> databaseProvider,
      Provider<StylePersonaRemoteAPI> remoteProvider, Provider<AuthTokenStore> tokenStoreProvider,
      Provider<SysaTraRepository> repositoryProvider,
      Provider<ActivePersonaStore> activePersonaStoreProvider,
      Provider<StylePersonaStarterSeeder> starterSeederProvider) {
    this.databaseProvider = databaseProvider;
    this.remoteProvider = remoteProvider;
    this.tokenStoreProvider = tokenStoreProvider;
    this.repositoryProvider = repositoryProvider;
    this.activePersonaStoreProvider = activePersonaStoreProvider;
    this.starterSeederProvider = starterSeederProvider;
  }

  @Override
  public StylePersonaSyncService get() {
    // Providers are called left to right, starting with the database and ending with the starter
    // seeder. If any provider throws, the later ones are not called and no service is built.
    return newInstance(databaseProvider.get(), remoteProvider.get(), tokenStoreProvider.get(), repositoryProvider.get(), activePersonaStoreProvider.get(), starterSeederProvider.get());
  }

  public static StylePersonaSyncService_Factory create(
      Provider<SysaTraDatabase> databaseProvider, Provider<StylePersonaRemoteAPI> remoteProvider,
      Provider<AuthTokenStore> tokenStoreProvider, Provider<SysaTraRepository> repositoryProvider,
      Provider<ActivePersonaStore> activePersonaStoreProvider,
      Provider<StylePersonaStarterSeeder> starterSeederProvider) {
    // The constructor is private, so this is the only way to build the factory. Its parameter
    // order matches the order in which get resolves the providers.
    return new StylePersonaSyncService_Factory(databaseProvider, remoteProvider, tokenStoreProvider, repositoryProvider, activePersonaStoreProvider, starterSeederProvider);
  }

  public static StylePersonaSyncService newInstance(SysaTraDatabase database,
      StylePersonaRemoteAPI remote, AuthTokenStore tokenStore, SysaTraRepository repository,
      ActivePersonaStore activePersonaStore, StylePersonaStarterSeeder starterSeeder) {
    // Each call builds a new sync service from the given objects. The order must match the service
    // constructor exactly.
    return new StylePersonaSyncService(database, remote, tokenStore, repository, activePersonaStore, starterSeeder);
  }
}
