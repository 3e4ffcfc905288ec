/*
 * Builds SinglePhotoAddToAlbumViewModel instances for Dagger from thirteen providers covering the
 * repository, recommendation state, album sync, fingerprint sync and registration, network status,
 * local wipe, membership, auth token, pending creates, rolling album id, local album metadata and
 * derived snapshots. create stores the providers, get resolves them in constructor order and
 * passes the results to newInstance, and newInstance calls the constructor directly. The same
 * thirteen-item order appears in the fields, constructor, create, get and newInstance, so adding
 * or removing a dependency means editing all five in step. Every parameter type is distinct, so a
 * misplaced argument is a compile error rather than a miswiring.
 */
package com.sysatra.feature.albums;

import com.sysatra.core.datastore.AlbumMembershipLocalStore;
import com.sysatra.core.datastore.AlbumPendingCreateStore;
import com.sysatra.core.datastore.AuthTokenStore;
import com.sysatra.core.datastore.RollingAlbumIdStore;
import com.sysatra.core.network.SysaTraRepository;
import com.sysatra.core.network.NetworkMonitor;
import com.sysatra.feature.shared.AlbumFlushFingerprintSync;
import com.sysatra.feature.shared.AlbumMembershipFingerprintRegistrar;
import com.sysatra.feature.shared.AlbumSyncService;
import com.sysatra.feature.shared.SharedAlbumLocalWipe;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class SinglePhotoAddToAlbumViewModel_Factory implements Factory<SinglePhotoAddToAlbumViewModel> {
  /**
   * PhotoRecommendationStateStore, AlbumLocalMetaStore and AlbumsDerivedSnapshotStore come from
   * this same package, so they need no import; the other ten types are imported from the core
   * datastore, core network and feature shared packages.
   */
  private final Provider<SysaTraRepository> repositoryProvider;

  private final Provider<PhotoRecommendationStateStore> recommendationStateStoreProvider;

  private final Provider<AlbumSyncService> albumSyncServiceProvider;

  private final Provider<AlbumFlushFingerprintSync> fingerprintSyncProvider;

  private final Provider<AlbumMembershipFingerprintRegistrar> fingerprintRegistrarProvider;

  private final Provider<NetworkMonitor> networkMonitorProvider;

  private final Provider<SharedAlbumLocalWipe> localWipeProvider;

  private final Provider<AlbumMembershipLocalStore> membershipStoreProvider;

  private final Provider<AuthTokenStore> authTokenStoreProvider;

  private final Provider<AlbumPendingCreateStore> pendingCreateStoreProvider;

  private final Provider<RollingAlbumIdStore> rollingAlbumIdStoreProvider;

  private final Provider<AlbumLocalMetaStore> localMetaStoreProvider;

  private final Provider<AlbumsDerivedSnapshotStore> derivedSnapshotStoreProvider;

  /**
   * Private, so instances come only from create; storing providers rather than values defers
   * building all thirteen dependencies until get.
   */
  private SinglePhotoAddToAlbumViewModel_Factory(Provider<SysaTraRepository> repositoryProvider,
      Provider<PhotoRecommendationStateStore> recommendationStateStoreProvider,
      Provider<AlbumSyncService> albumSyncServiceProvider,
      Provider<AlbumFlushFingerprintSync> fingerprintSyncProvider,
      Provider<AlbumMembershipFingerprintRegistrar> fingerprintRegistrarProvider,
      Provider<NetworkMonitor> networkMonitorProvider,
      Provider<SharedAlbumLocalWipe> localWipeProvider,
      Provider<AlbumMembershipLocalStore> membershipStoreProvider,
      Provider<AuthTokenStore> authTokenStoreProvider,
      Provider<AlbumPendingCreateStore> pendingCreateStoreProvider,
      Provider<RollingAlbumIdStore> rollingAlbumIdStoreProvider,
      Provider<AlbumLocalMetaStore> localMetaStoreProvider,
      Provider<AlbumsDerivedSnapshotStore> derivedSnapshotStoreProvider) {
    this.repositoryProvider = repositoryProvider;
    this.recommendationStateStoreProvider = recommendationStateStoreProvider;
    this.albumSyncServiceProvider = albumSyncServiceProvider;
    this.fingerprintSyncProvider = fingerprintSyncProvider;
    this.fingerprintRegistrarProvider = fingerprintRegistrarProvider;
    this.networkMonitorProvider = networkMonitorProvider;
    this.localWipeProvider = localWipeProvider;
    this.membershipStoreProvider = membershipStoreProvider;
    this.authTokenStoreProvider = authTokenStoreProvider;
    this.pendingCreateStoreProvider = pendingCreateStoreProvider;
    this.rollingAlbumIdStoreProvider = rollingAlbumIdStoreProvider;
    this.localMetaStoreProvider = localMetaStoreProvider;
    this.derivedSnapshotStoreProvider = derivedSnapshotStoreProvider;
  }

  @Override
  public SinglePhotoAddToAlbumViewModel get() {
    // Resolves all thirteen providers on every call, in the order the constructor declares them;
    // whether any two view models share an instance depends on each provider's binding scope, and
    // an exception from any provider aborts construction.
    return newInstance(repositoryProvider.get(), recommendationStateStoreProvider.get(), albumSyncServiceProvider.get(), fingerprintSyncProvider.get(), fingerprintRegistrarProvider.get(), networkMonitorProvider.get(), localWipeProvider.get(), membershipStoreProvider.get(), authTokenStoreProvider.get(), pendingCreateStoreProvider.get(), rollingAlbumIdStoreProvider.get(), localMetaStoreProvider.get(), derivedSnapshotStoreProvider.get());
  }

  /**
   * Returns a new factory each time without checking the providers for null.
   */
  public static SinglePhotoAddToAlbumViewModel_Factory create(
      Provider<SysaTraRepository> repositoryProvider,
      Provider<PhotoRecommendationStateStore> recommendationStateStoreProvider,
      Provider<AlbumSyncService> albumSyncServiceProvider,
      Provider<AlbumFlushFingerprintSync> fingerprintSyncProvider,
      Provider<AlbumMembershipFingerprintRegistrar> fingerprintRegistrarProvider,
      Provider<NetworkMonitor> networkMonitorProvider,
      Provider<SharedAlbumLocalWipe> localWipeProvider,
      Provider<AlbumMembershipLocalStore> membershipStoreProvider,
      Provider<AuthTokenStore> authTokenStoreProvider,
      Provider<AlbumPendingCreateStore> pendingCreateStoreProvider,
      Provider<RollingAlbumIdStore> rollingAlbumIdStoreProvider,
      Provider<AlbumLocalMetaStore> localMetaStoreProvider,
      Provider<AlbumsDerivedSnapshotStore> derivedSnapshotStoreProvider) {
    // Argument order here must match the private constructor, which assigns each provider to its
    // field one by one.
    return new SinglePhotoAddToAlbumViewModel_Factory(repositoryProvider, recommendationStateStoreProvider, albumSyncServiceProvider, fingerprintSyncProvider, fingerprintRegistrarProvider, networkMonitorProvider, localWipeProvider, membershipStoreProvider, authTokenStoreProvider, pendingCreateStoreProvider, rollingAlbumIdStoreProvider, localMetaStoreProvider, derivedSnapshotStoreProvider);
  }

  /**
   * Lets callers build the view model from already resolved dependencies, bypassing the providers;
   * arguments go to the constructor unchanged.
   */
  public static SinglePhotoAddToAlbumViewModel newInstance(SysaTraRepository repository,
      PhotoRecommendationStateStore recommendationStateStore,
      AlbumSyncService albumSyncService, AlbumFlushFingerprintSync fingerprintSync,
      AlbumMembershipFingerprintRegistrar fingerprintRegistrar, NetworkMonitor networkMonitor,
      SharedAlbumLocalWipe localWipe, AlbumMembershipLocalStore membershipStore,
      AuthTokenStore authTokenStore, AlbumPendingCreateStore pendingCreateStore,
      RollingAlbumIdStore rollingAlbumIdStore, AlbumLocalMetaStore localMetaStore,
      AlbumsDerivedSnapshotStore derivedSnapshotStore) {
    return new SinglePhotoAddToAlbumViewModel(repository, recommendationStateStore, albumSyncService, fingerprintSync, fingerprintRegistrar, networkMonitor, localWipe, membershipStore, authTokenStore, pendingCreateStore, rollingAlbumIdStore, localMetaStore, derivedSnapshotStore);
  }
}
