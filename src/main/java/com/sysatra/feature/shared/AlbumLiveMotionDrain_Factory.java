/*
 * Builds AlbumLiveMotionDrain objects from eleven dependencies, ten of which are resolved eagerly
 * when get is called. AlbumSyncService is the exception: get wraps its provider with
 * DoubleCheck.lazy, so the drain receives a Lazy handle. The service is obtained only when that
 * handle's get is first called, and it is then reused by that handle. create captures the
 * providers, get resolves them and calls newInstance, and newInstance invokes the constructor.
 * Nothing is cached here, so each get call makes a new drain with a new Lazy.
 */
package com.sysatra.feature.shared;

import com.sysatra.core.database.SysaTraDatabase;
import com.sysatra.core.datastore.AlbumContributeTargetStore;
import com.sysatra.core.datastore.AlbumDetailSnapshotStore;
import com.sysatra.core.datastore.AlbumMembershipLocalStore;
import com.sysatra.core.network.SysaTraRepository;
import com.sysatra.core.network.NetworkMonitor;
import com.sysatra.feature.common.ForegroundWorkCoordinator;
import com.sysatra.feature.common.ShareUploadFailureLedger;

import dagger.Lazy;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;
import dagger.internal.Provider;

public final class AlbumLiveMotionDrain_Factory implements Factory<AlbumLiveMotionDrain> {
  private final Provider<SysaTraRepository> repositoryProvider;

  private final Provider<AlbumMembershipLocalStore> membershipStoreProvider;

  private final Provider<AlbumDetailSnapshotStore> detailSnapshotStoreProvider;

  private final Provider<AlbumContributeTargetStore> contributeTargetStoreProvider;

  private final Provider<AlbumFlushFingerprintSync> fingerprintSyncProvider;

  private final Provider<LiveMotionExporter> exporterProvider;

  private final Provider<NetworkMonitor> networkMonitorProvider;

  /**
   * This provider is held as is rather than resolved, because get hands it to DoubleCheck.lazy
   * instead of calling get on it.
   */
  private final Provider<AlbumSyncService> albumSyncServiceProvider;

  private final Provider<ForegroundWorkCoordinator> foregroundWorkCoordinatorProvider;

  private final Provider<ShareUploadFailureLedger> failureLedgerProvider;

  /**
   * The database provider comes last, after the failure ledger, in the fields, in create and in
   * newInstance. That order must stay aligned with the AlbumLiveMotionDrain constructor.
   */
  private final Provider<SysaTraDatabase> databaseProvider;

  private AlbumLiveMotionDrain_Factory(Provider<SysaTraRepository> repositoryProvider,
      Provider<AlbumMembershipLocalStore> membershipStoreProvider,
      Provider<AlbumDetailSnapshotStore> detailSnapshotStoreProvider,
      Provider<AlbumContributeTargetStore> contributeTargetStoreProvider,
      Provider<AlbumFlushFingerprintSync> fingerprintSyncProvider,
      Provider<LiveMotionExporter> exporterProvider,
      Provider<NetworkMonitor> networkMonitorProvider,
      Provider<AlbumSyncService> albumSyncServiceProvider,
      Provider<ForegroundWorkCoordinator> foregroundWorkCoordinatorProvider,
      Provider<ShareUploadFailureLedger> failureLedgerProvider,
      Provider<SysaTraDatabase> databaseProvider) {
    this.repositoryProvider = repositoryProvider;
    this.membershipStoreProvider = membershipStoreProvider;
    this.detailSnapshotStoreProvider = detailSnapshotStoreProvider;
    this.contributeTargetStoreProvider = contributeTargetStoreProvider;
    this.fingerprintSyncProvider = fingerprintSyncProvider;
    this.exporterProvider = exporterProvider;
    this.networkMonitorProvider = networkMonitorProvider;
    this.albumSyncServiceProvider = albumSyncServiceProvider;
    this.foregroundWorkCoordinatorProvider = foregroundWorkCoordinatorProvider;
    this.failureLedgerProvider = failureLedgerProvider;
    this.databaseProvider = databaseProvider;
  }

  @Override
  public AlbumLiveMotionDrain get() {
    // Calling get twice yields two drains, each with its own Lazy. If both drains read their Lazy,
    // albumSyncServiceProvider.get runs twice in total, once per drain, while repeated reads on
    // one drain's Lazy run it only once. A provider that throws here stops construction, whereas
    // the deferred one can only throw later, when the drain first reads its Lazy.
    return newInstance(repositoryProvider.get(), membershipStoreProvider.get(), detailSnapshotStoreProvider.get(), contributeTargetStoreProvider.get(), fingerprintSyncProvider.get(), exporterProvider.get(), networkMonitorProvider.get(), DoubleCheck.lazy(albumSyncServiceProvider), foregroundWorkCoordinatorProvider.get(), failureLedgerProvider.get(), databaseProvider.get());
  }

  public static AlbumLiveMotionDrain_Factory create(
      Provider<SysaTraRepository> repositoryProvider,
      Provider<AlbumMembershipLocalStore> membershipStoreProvider,
      Provider<AlbumDetailSnapshotStore> detailSnapshotStoreProvider,
      Provider<AlbumContributeTargetStore> contributeTargetStoreProvider,
      Provider<AlbumFlushFingerprintSync> fingerprintSyncProvider,
      Provider<LiveMotionExporter> exporterProvider,
      Provider<NetworkMonitor> networkMonitorProvider,
      Provider<AlbumSyncService> albumSyncServiceProvider,
      Provider<ForegroundWorkCoordinator> foregroundWorkCoordinatorProvider,
      Provider<ShareUploadFailureLedger> failureLedgerProvider,
      Provider<SysaTraDatabase> databaseProvider) {
    return new AlbumLiveMotionDrain_Factory(repositoryProvider, membershipStoreProvider, detailSnapshotStoreProvider, contributeTargetStoreProvider, fingerprintSyncProvider, exporterProvider, networkMonitorProvider, albumSyncServiceProvider, foregroundWorkCoordinatorProvider, failureLedgerProvider, databaseProvider);
  }

  /**
   * Accepts the Lazy itself rather than an AlbumSyncService, so direct callers must supply a Lazy.
   * A Lazy whose get is never called never obtains the service.
   */
  public static AlbumLiveMotionDrain newInstance(SysaTraRepository repository,
      AlbumMembershipLocalStore membershipStore, AlbumDetailSnapshotStore detailSnapshotStore,
      AlbumContributeTargetStore contributeTargetStore, AlbumFlushFingerprintSync fingerprintSync,
      LiveMotionExporter exporter, NetworkMonitor networkMonitor,
      Lazy<AlbumSyncService> albumSyncServiceLazy, ForegroundWorkCoordinator foregroundWorkCoordinator,
      ShareUploadFailureLedger failureLedger, SysaTraDatabase database) {
    return new AlbumLiveMotionDrain(repository, membershipStore, detailSnapshotStore, contributeTargetStore, fingerprintSync, exporter, networkMonitor, albumSyncServiceLazy, foregroundWorkCoordinator, failureLedger, database);
  }
}
