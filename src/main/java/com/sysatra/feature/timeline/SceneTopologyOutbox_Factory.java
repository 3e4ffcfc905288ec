/*
 * Supplies SceneTopologyOutbox instances by resolving four providers and passing their values to
 * the constructor through newInstance. The providers are for the database, the network repository,
 * the auth token store and the network monitor. The factory keeps no outbox of its own, so each
 * get builds a new one.
 */
package com.sysatra.feature.timeline;

import com.sysatra.core.database.SysaTraDatabase;
import com.sysatra.core.datastore.AuthTokenStore;
import com.sysatra.core.network.SysaTraRepository;
import com.sysatra.core.network.NetworkMonitor;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class SceneTopologyOutbox_Factory implements Factory<SceneTopologyOutbox> {
  private final Provider<SysaTraDatabase> databaseProvider;

  private final Provider<SysaTraRepository> repositoryProvider;

  private final Provider<AuthTokenStore> tokenStoreProvider;

  private final Provider<NetworkMonitor> networkMonitorProvider;

  /**
   * Reached only through create; the four providers are kept as final fields and never replaced.
   */
  private SceneTopologyOutbox_Factory(Provider<SysaTraDatabase> databaseProvider,
      Provider<SysaTraRepository> repositoryProvider, Provider<AuthTokenStore> tokenStoreProvider,
      Provider<NetworkMonitor> networkMonitorProvider) {
    this.databaseProvider = databaseProvider;
    this.repositoryProvider = repositoryProvider;
    this.tokenStoreProvider = tokenStoreProvider;
    this.networkMonitorProvider = networkMonitorProvider;
  }

  @Override
  public SceneTopologyOutbox get() {
    // The four lookups repeat on every call, in argument order, so a provider that creates fresh
    // objects gives each outbox its own dependency rather than a shared one.
    return newInstance(databaseProvider.get(), repositoryProvider.get(), tokenStoreProvider.get(), networkMonitorProvider.get());
  }

  public static SceneTopologyOutbox_Factory create(Provider<SysaTraDatabase> databaseProvider,
      Provider<SysaTraRepository> repositoryProvider, Provider<AuthTokenStore> tokenStoreProvider,
      Provider<NetworkMonitor> networkMonitorProvider) {
    return new SceneTopologyOutbox_Factory(databaseProvider, repositoryProvider, tokenStoreProvider, networkMonitorProvider);
  }

  public static SceneTopologyOutbox newInstance(SysaTraDatabase database,
      SysaTraRepository repository, AuthTokenStore tokenStore, NetworkMonitor networkMonitor) {
    return new SceneTopologyOutbox(database, repository, tokenStore, networkMonitor);
  }
}
