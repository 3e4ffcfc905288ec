/*
 * Creates TimelineAddToAlbumViewModel instances for dependency injection from ten providers: the
 * repository, sync service, network monitor, token and album stores, and fingerprint helpers.
 * create captures the providers once, get resolves every provider on each call and forwards the
 * values to newInstance, and newInstance alone invokes the view model constructor. Because the
 * factory holds providers and not values, each view model receives whatever each provider returns
 * when that view model is created. The constructor, create, newInstance and the view model
 * constructor share one parameter order, so adding or reordering a dependency means changing all
 * four together.
 */
package com.sysatra.feature.albums;

import com.sysatra.core.datastore.AlbumPendingCreateStore;
import com.sysatra.core.datastore.AuthTokenStore;
import com.sysatra.core.datastore.RollingAlbumIdStore;
import com.sysatra.core.network.SysaTraRepository;
import com.sysatra.core.network.NetworkMonitor;
import com.sysatra.feature.shared.AlbumFlushFingerprintSync;
import com.sysatra.feature.shared.AlbumMembershipFingerprintRegistrar;
import com.sysatra.feature.shared.AlbumSyncService;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class TimelineAddToAlbumViewModel_Factory implements Factory<TimelineAddToAlbumViewModel> {
  private final Provider<SysaTraRepository> repositoryProvider;

  private final Provider<AlbumSyncService> albumSyncServiceProvider;

  private final Provider<NetworkMonitor> networkMonitorProvider;

  private final Provider<AuthTokenStore> authTokenStoreProvider;

  private final Provider<AlbumPendingCreateStore> pendingCreateStoreProvider;

  private final Provider<RollingAlbumIdStore> rollingAlbumIdStoreProvider;

  private final Provider<AlbumLocalMetaStore> localMetaStoreProvider;

  private final Provider<AlbumsDerivedSnapshotStore> derivedSnapshotStoreProvider;

  private final Provider<AlbumFlushFingerprintSync> fingerprintSyncProvider;

  private final Provider<AlbumMembershipFingerprintRegistrar> fingerprintRegistrarProvider;

  /**
   * Private so that create is the only way to obtain this factory; the ten providers are stored
   * unchanged and are not resolved until get.
   */
  private TimelineAddToAlbumViewModel_Factory(Provider<SysaTraRepository> repositoryProvider,
      Provider<AlbumSyncService> albumSyncServiceProvider,
      Provider<NetworkMonitor> networkMonitorProvider,
      Provider<AuthTokenStore> authTokenStoreProvider,
      Provider<AlbumPendingCreateStore> pendingCreateStoreProvider,
      Provider<RollingAlbumIdStore> rollingAlbumIdStoreProvider,
      Provider<AlbumLocalMetaStore> localMetaStoreProvider,
      Provider<AlbumsDerivedSnapshotStore> derivedSnapshotStoreProvider,
      Provider<AlbumFlushFingerprintSync> fingerprintSyncProvider,
      Provider<AlbumMembershipFingerprintRegistrar> fingerprintRegistrarProvider) {
    this.repositoryProvider = repositoryProvider;
    this.albumSyncServiceProvider = albumSyncServiceProvider;
    this.networkMonitorProvider = networkMonitorProvider;
    this.authTokenStoreProvider = authTokenStoreProvider;
    this.pendingCreateStoreProvider = pendingCreateStoreProvider;
    this.rollingAlbumIdStoreProvider = rollingAlbumIdStoreProvider;
    this.localMetaStoreProvider = localMetaStoreProvider;
    this.derivedSnapshotStoreProvider = derivedSnapshotStoreProvider;
    this.fingerprintSyncProvider = fingerprintSyncProvider;
    this.fingerprintRegistrarProvider = fingerprintRegistrarProvider;
  }

  @Override
  public TimelineAddToAlbumViewModel get() {
    // Each provider's get is called exactly once per view model, in declaration order from the
    // repository to the fingerprint registrar, because Java evaluates arguments left to right;
    // whether two view models from two get calls share a dependency depends on that provider's
    // binding.
    return newInstance(repositoryProvider.get(), albumSyncServiceProvider.get(), networkMonitorProvider.get(), authTokenStoreProvider.get(), pendingCreateStoreProvider.get(), rollingAlbumIdStoreProvider.get(), localMetaStoreProvider.get(), derivedSnapshotStoreProvider.get(), fingerprintSyncProvider.get(), fingerprintRegistrarProvider.get());
  }

  /**
   * Static entry point that wires this factory into the graph; it does nothing beyond wrapping the
   * providers.
   */
  public static TimelineAddToAlbumViewModel_Factory create(
      Provider<SysaTraRepository> repositoryProvider,
      Provider<AlbumSyncService> albumSyncServiceProvider,
      Provider<NetworkMonitor> networkMonitorProvider,
      Provider<AuthTokenStore> authTokenStoreProvider,
      Provider<AlbumPendingCreateStore> pendingCreateStoreProvider,
      Provider<RollingAlbumIdStore> rollingAlbumIdStoreProvider,
      Provider<AlbumLocalMetaStore> localMetaStoreProvider,
      Provider<AlbumsDerivedSnapshotStore> derivedSnapshotStoreProvider,
      Provider<AlbumFlushFingerprintSync> fingerprintSyncProvider,
      Provider<AlbumMembershipFingerprintRegistrar> fingerprintRegistrarProvider) {
    return new TimelineAddToAlbumViewModel_Factory(repositoryProvider, albumSyncServiceProvider, networkMonitorProvider, authTokenStoreProvider, pendingCreateStoreProvider, rollingAlbumIdStoreProvider, localMetaStoreProvider, derivedSnapshotStoreProvider, fingerprintSyncProvider, fingerprintRegistrarProvider);
  }

  /**
   * Constructs the view model directly from already resolved dependencies, so code that holds its
   * own instances can bypass the providers; the arguments pass straight through in constructor
   * order.
   */
  public static TimelineAddToAlbumViewModel newInstance(SysaTraRepository repository,
      AlbumSyncService albumSyncService, NetworkMonitor networkMonitor,
      AuthTokenStore authTokenStore, AlbumPendingCreateStore pendingCreateStore,
      RollingAlbumIdStore rollingAlbumIdStore, AlbumLocalMetaStore localMetaStore,
      AlbumsDerivedSnapshotStore derivedSnapshotStore, AlbumFlushFingerprintSync fingerprintSync,
      AlbumMembershipFingerprintRegistrar fingerprintRegistrar) {
    return new TimelineAddToAlbumViewModel(repository, albumSyncService, networkMonitor, authTokenStore, pendingCreateStore, rollingAlbumIdStore, localMetaStore, derivedSnapshotStore, fingerprintSync, fingerprintRegistrar);
  }
}
