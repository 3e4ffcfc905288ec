/*
 * Builds RollingAlbumEnsureService instances for Dagger from six providers, covering the rolling
 * album id, the repository, the auth token, network status, the cloud sync scope and local
 * membership. create stores the providers, get resolves all six and hands them to newInstance, and
 * newInstance calls the service constructor in the same parameter order. Every parameter type
 * differs, so a reordering mistake shows up as a compile error.
 */
package com.sysatra.feature.albums;

import com.sysatra.core.datastore.AlbumCloudSyncScope;
import com.sysatra.core.datastore.AlbumMembershipLocalStore;
import com.sysatra.core.datastore.AuthTokenStore;
import com.sysatra.core.datastore.RollingAlbumIdStore;
import com.sysatra.core.network.SysaTraRepository;
import com.sysatra.core.network.NetworkMonitor;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class RollingAlbumEnsureService_Factory implements Factory<RollingAlbumEnsureService> {
  private final Provider<RollingAlbumIdStore> rollingAlbumIdStoreProvider;

  private final Provider<SysaTraRepository> repositoryProvider;

  private final Provider<AuthTokenStore> authTokenStoreProvider;

  private final Provider<NetworkMonitor> networkMonitorProvider;

  private final Provider<AlbumCloudSyncScope> albumCloudSyncScopeProvider;

  private final Provider<AlbumMembershipLocalStore> membershipStoreProvider;

  /**
   * Private, so create is the only entry point; the providers are stored without being called, so
   * building the factory builds no dependencies.
   */
  private RollingAlbumEnsureService_Factory(
      Provider<RollingAlbumIdStore> rollingAlbumIdStoreProvider,
      Provider<SysaTraRepository> repositoryProvider,
      Provider<AuthTokenStore> authTokenStoreProvider,
      Provider<NetworkMonitor> networkMonitorProvider,
      Provider<AlbumCloudSyncScope> albumCloudSyncScopeProvider,
      Provider<AlbumMembershipLocalStore> membershipStoreProvider) {
    this.rollingAlbumIdStoreProvider = rollingAlbumIdStoreProvider;
    this.repositoryProvider = repositoryProvider;
    this.authTokenStoreProvider = authTokenStoreProvider;
    this.networkMonitorProvider = networkMonitorProvider;
    this.albumCloudSyncScopeProvider = albumCloudSyncScopeProvider;
    this.membershipStoreProvider = membershipStoreProvider;
  }

  @Override
  public RollingAlbumEnsureService get() {
    // Resolves every provider on each call, so a fresh service is built each time unless the
    // service's own binding is scoped elsewhere; any failure thrown by a provider propagates out
    // of get.
    return newInstance(rollingAlbumIdStoreProvider.get(), repositoryProvider.get(), authTokenStoreProvider.get(), networkMonitorProvider.get(), albumCloudSyncScopeProvider.get(), membershipStoreProvider.get());
  }

  public static RollingAlbumEnsureService_Factory create(
      Provider<RollingAlbumIdStore> rollingAlbumIdStoreProvider,
      Provider<SysaTraRepository> repositoryProvider,
      Provider<AuthTokenStore> authTokenStoreProvider,
      Provider<NetworkMonitor> networkMonitorProvider,
      Provider<AlbumCloudSyncScope> albumCloudSyncScopeProvider,
      Provider<AlbumMembershipLocalStore> membershipStoreProvider) {
    // Creates a new factory per call with no caching or validation of the providers.
    return new RollingAlbumEnsureService_Factory(rollingAlbumIdStoreProvider, repositoryProvider, authTokenStoreProvider, networkMonitorProvider, albumCloudSyncScopeProvider, membershipStoreProvider);
  }

  public static RollingAlbumEnsureService newInstance(RollingAlbumIdStore rollingAlbumIdStore,
      SysaTraRepository repository, AuthTokenStore authTokenStore, NetworkMonitor networkMonitor,
      AlbumCloudSyncScope albumCloudSyncScope, AlbumMembershipLocalStore membershipStore) {
    // Direct constructor call for callers that already hold the six dependencies and do not need
    // provider resolution.
    return new RollingAlbumEnsureService(rollingAlbumIdStore, repository, authTokenStore, networkMonitor, albumCloudSyncScope, membershipStore);
  }
}
