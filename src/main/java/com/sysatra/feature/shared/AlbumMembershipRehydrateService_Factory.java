/*
 * Creates AlbumMembershipRehydrateService objects from seven dependencies: the repository, the
 * membership and cloud-sync preference stores, an AuthTokenStore, the NetworkMonitor, the
 * ForegroundWorkCoordinator and an AlbumLifecycleEventBus. create keeps the providers, get
 * resolves each of them once per call and passes the results to newInstance, and newInstance runs
 * the constructor. Because nothing is retained between calls, each get yields a separate service.
 */
package com.sysatra.feature.shared;

import com.sysatra.core.datastore.AlbumCloudSyncPreferenceStore;
import com.sysatra.core.datastore.AlbumLifecycleEventBus;
import com.sysatra.core.datastore.AlbumMembershipLocalStore;
import com.sysatra.core.datastore.AuthTokenStore;
import com.sysatra.core.network.SysaTraRepository;
import com.sysatra.core.network.NetworkMonitor;
import com.sysatra.feature.common.ForegroundWorkCoordinator;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class AlbumMembershipRehydrateService_Factory implements Factory<AlbumMembershipRehydrateService> {
  private final Provider<SysaTraRepository> repositoryProvider;

  private final Provider<AlbumMembershipLocalStore> membershipStoreProvider;

  private final Provider<AlbumCloudSyncPreferenceStore> cloudSyncPreferenceStoreProvider;

  private final Provider<AuthTokenStore> tokenStoreProvider;

  private final Provider<NetworkMonitor> networkMonitorProvider;

  private final Provider<ForegroundWorkCoordinator> foregroundWorkCoordinatorProvider;

  private final Provider<AlbumLifecycleEventBus> eventBusProvider;

  /**
   * Private, so create is the only entry point. The parameter order here, repository first and
   * event bus last, is repeated in create and newInstance and must match the service constructor.
   */
  private AlbumMembershipRehydrateService_Factory(Provider<SysaTraRepository> repositoryProvider,
      Provider<AlbumMembershipLocalStore> membershipStoreProvider,
      Provider<AlbumCloudSyncPreferenceStore> cloudSyncPreferenceStoreProvider,
      Provider<AuthTokenStore> tokenStoreProvider, Provider<NetworkMonitor> networkMonitorProvider,
      Provider<ForegroundWorkCoordinator> foregroundWorkCoordinatorProvider,
      Provider<AlbumLifecycleEventBus> eventBusProvider) {
    this.repositoryProvider = repositoryProvider;
    this.membershipStoreProvider = membershipStoreProvider;
    this.cloudSyncPreferenceStoreProvider = cloudSyncPreferenceStoreProvider;
    this.tokenStoreProvider = tokenStoreProvider;
    this.networkMonitorProvider = networkMonitorProvider;
    this.foregroundWorkCoordinatorProvider = foregroundWorkCoordinatorProvider;
    this.eventBusProvider = eventBusProvider;
  }

  @Override
  public AlbumMembershipRehydrateService get() {
    // Each call makes a new service. Whether its seven dependencies are shared with other services
    // depends only on what the providers return, since this method never caches them.
    return newInstance(repositoryProvider.get(), membershipStoreProvider.get(), cloudSyncPreferenceStoreProvider.get(), tokenStoreProvider.get(), networkMonitorProvider.get(), foregroundWorkCoordinatorProvider.get(), eventBusProvider.get());
  }

  public static AlbumMembershipRehydrateService_Factory create(
      Provider<SysaTraRepository> repositoryProvider,
      Provider<AlbumMembershipLocalStore> membershipStoreProvider,
      Provider<AlbumCloudSyncPreferenceStore> cloudSyncPreferenceStoreProvider,
      Provider<AuthTokenStore> tokenStoreProvider, Provider<NetworkMonitor> networkMonitorProvider,
      Provider<ForegroundWorkCoordinator> foregroundWorkCoordinatorProvider,
      Provider<AlbumLifecycleEventBus> eventBusProvider) {
    return new AlbumMembershipRehydrateService_Factory(repositoryProvider, membershipStoreProvider, cloudSyncPreferenceStoreProvider, tokenStoreProvider, networkMonitorProvider, foregroundWorkCoordinatorProvider, eventBusProvider);
  }

  /**
   * Arguments reach the constructor unchanged and unchecked, so a null from any provider is passed
   * to the service as it is.
   */
  public static AlbumMembershipRehydrateService newInstance(SysaTraRepository repository,
      AlbumMembershipLocalStore membershipStore,
      AlbumCloudSyncPreferenceStore cloudSyncPreferenceStore, AuthTokenStore tokenStore,
      NetworkMonitor networkMonitor, ForegroundWorkCoordinator foregroundWorkCoordinator,
      AlbumLifecycleEventBus eventBus) {
    return new AlbumMembershipRehydrateService(repository, membershipStore, cloudSyncPreferenceStore, tokenStore, networkMonitor, foregroundWorkCoordinator, eventBus);
  }
}
