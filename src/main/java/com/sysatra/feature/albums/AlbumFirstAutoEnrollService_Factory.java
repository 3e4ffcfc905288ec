/*
 * Assembles AlbumFirstAutoEnrollService for Dagger from ten dependencies: the database, the
 * network repository and network monitor, the album metadata and lifecycle batch stores, the
 * recommendation state store and service, album sync, pending album creation and the local
 * membership store. The factory holds one Provider per dependency in final fields, set by a
 * private constructor that only create() calls. get() resolves every provider in the declared
 * order and passes the results to newInstance(). newInstance() calls the service constructor with
 * the same ten arguments in the same order.
 */
package com.sysatra.feature.albums;

import com.sysatra.core.database.SysaTraDatabase;
import com.sysatra.core.datastore.AlbumMembershipLocalStore;
import com.sysatra.core.datastore.AlbumPendingCreateStore;
import com.sysatra.core.network.SysaTraRepository;
import com.sysatra.core.network.NetworkMonitor;
import com.sysatra.feature.shared.AlbumSyncService;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class AlbumFirstAutoEnrollService_Factory implements Factory<AlbumFirstAutoEnrollService> {
  private final Provider<SysaTraDatabase> databaseProvider;

  private final Provider<SysaTraRepository> repositoryProvider;

  /**
   * Two of the ten dependencies, this meta store and the lifecycle batch store, are types in this
   * same package and so need no import.
   */
  private final Provider<AlbumLocalMetaStore> localMetaStoreProvider;

  private final Provider<AlbumLifecycleBatchStore> lifecycleBatchStoreProvider;

  private final Provider<PhotoRecommendationStateStore> recommendationStateStoreProvider;

  private final Provider<AlbumLifecycleRecommendationService> recommendationServiceProvider;

  private final Provider<AlbumSyncService> albumSyncServiceProvider;

  private final Provider<AlbumPendingCreateStore> pendingCreateStoreProvider;

  private final Provider<NetworkMonitor> networkMonitorProvider;

  private final Provider<AlbumMembershipLocalStore> membershipStoreProvider;

  /**
   * Stores the providers without calling them, so building the factory never constructs any
   * dependency; that work is deferred until get().
   */
  private AlbumFirstAutoEnrollService_Factory(Provider<SysaTraDatabase> databaseProvider,
      Provider<SysaTraRepository> repositoryProvider,
      Provider<AlbumLocalMetaStore> localMetaStoreProvider,
      Provider<AlbumLifecycleBatchStore> lifecycleBatchStoreProvider,
      Provider<PhotoRecommendationStateStore> recommendationStateStoreProvider,
      Provider<AlbumLifecycleRecommendationService> recommendationServiceProvider,
      Provider<AlbumSyncService> albumSyncServiceProvider,
      Provider<AlbumPendingCreateStore> pendingCreateStoreProvider,
      Provider<NetworkMonitor> networkMonitorProvider,
      Provider<AlbumMembershipLocalStore> membershipStoreProvider) {
    this.databaseProvider = databaseProvider;
    this.repositoryProvider = repositoryProvider;
    this.localMetaStoreProvider = localMetaStoreProvider;
    this.lifecycleBatchStoreProvider = lifecycleBatchStoreProvider;
    this.recommendationStateStoreProvider = recommendationStateStoreProvider;
    this.recommendationServiceProvider = recommendationServiceProvider;
    this.albumSyncServiceProvider = albumSyncServiceProvider;
    this.pendingCreateStoreProvider = pendingCreateStoreProvider;
    this.networkMonitorProvider = networkMonitorProvider;
    this.membershipStoreProvider = membershipStoreProvider;
  }

  @Override
  public AlbumFirstAutoEnrollService get() {
    // All ten providers are resolved on each call, left to right. If any of them throws, the
    // values already resolved are discarded and no service is built.
    return newInstance(databaseProvider.get(), repositoryProvider.get(), localMetaStoreProvider.get(), lifecycleBatchStoreProvider.get(), recommendationStateStoreProvider.get(), recommendationServiceProvider.get(), albumSyncServiceProvider.get(), pendingCreateStoreProvider.get(), networkMonitorProvider.get(), membershipStoreProvider.get());
  }

  /**
   * Each argument is a provider for a distinct type, so a call with the arguments out of order
   * fails to compile instead of wiring the wrong dependency.
   */
  public static AlbumFirstAutoEnrollService_Factory create(
      Provider<SysaTraDatabase> databaseProvider, Provider<SysaTraRepository> repositoryProvider,
      Provider<AlbumLocalMetaStore> localMetaStoreProvider,
      Provider<AlbumLifecycleBatchStore> lifecycleBatchStoreProvider,
      Provider<PhotoRecommendationStateStore> recommendationStateStoreProvider,
      Provider<AlbumLifecycleRecommendationService> recommendationServiceProvider,
      Provider<AlbumSyncService> albumSyncServiceProvider,
      Provider<AlbumPendingCreateStore> pendingCreateStoreProvider,
      Provider<NetworkMonitor> networkMonitorProvider,
      Provider<AlbumMembershipLocalStore> membershipStoreProvider) {
    return new AlbumFirstAutoEnrollService_Factory(databaseProvider, repositoryProvider, localMetaStoreProvider, lifecycleBatchStoreProvider, recommendationStateStoreProvider, recommendationServiceProvider, albumSyncServiceProvider, pendingCreateStoreProvider, networkMonitorProvider, membershipStoreProvider);
  }

  /**
   * Direct construction path for code that already holds all ten dependencies. It adds no checks,
   * so any null argument reaches the service constructor unchanged.
   */
  public static AlbumFirstAutoEnrollService newInstance(SysaTraDatabase database,
      SysaTraRepository repository, AlbumLocalMetaStore localMetaStore,
      AlbumLifecycleBatchStore lifecycleBatchStore,
      PhotoRecommendationStateStore recommendationStateStore,
      AlbumLifecycleRecommendationService recommendationService, AlbumSyncService albumSyncService,
      AlbumPendingCreateStore pendingCreateStore, NetworkMonitor networkMonitor,
      AlbumMembershipLocalStore membershipStore) {
    return new AlbumFirstAutoEnrollService(database, repository, localMetaStore, lifecycleBatchStore, recommendationStateStore, recommendationService, albumSyncService, pendingCreateStore, networkMonitor, membershipStore);
  }
}
