/*
 * Builds OriginalUploadService objects from thirteen providers. These cover the upload queue, the
 * repository, the database, the album membership and snapshot stores, the request and progress
 * stores, the asset and live motion exporters, the live motion upload ledger, the foreground work
 * coordinator, the network monitor and the auth token store. The constructor is private, so create
 * is the public entry point. Each get() call reads every provider once and passes the thirteen
 * values through newInstance to the service constructor, in the same order as its parameters. The
 * factory holds no service, so each get() builds a new one. Whether services share a queue or a
 * store depends on what the providers return.
 */
package com.sysatra.feature.shared;

import com.sysatra.core.database.SysaTraDatabase;
import com.sysatra.core.datastore.AlbumDetailSnapshotStore;
import com.sysatra.core.datastore.AlbumMembershipLocalStore;
import com.sysatra.core.datastore.AuthTokenStore;
import com.sysatra.core.network.SysaTraRepository;
import com.sysatra.core.network.NetworkMonitor;
import com.sysatra.feature.common.ForegroundWorkCoordinator;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class OriginalUploadService_Factory implements Factory<OriginalUploadService> {
  /**
   * Each of the thirteen fields below holds a provider that is read only inside get(). Keeping
   * providers rather than values means constructing the factory does not build any dependency.
   */
  private final Provider<OriginalUploadQueue> queueProvider;

  private final Provider<SysaTraRepository> repositoryProvider;

  private final Provider<SysaTraDatabase> databaseProvider;

  private final Provider<AlbumMembershipLocalStore> membershipStoreProvider;

  private final Provider<AlbumDetailSnapshotStore> snapshotStoreProvider;

  private final Provider<OriginalRequestStore> originalRequestStoreProvider;

  private final Provider<OriginalUploadProgressStore> progressStoreProvider;

  private final Provider<OriginalAssetExporter> exporterProvider;

  private final Provider<LiveMotionExporter> liveMotionExporterProvider;

  private final Provider<OriginalLiveMotionUploadLedger> liveMotionUploadLedgerProvider;

  private final Provider<ForegroundWorkCoordinator> foregroundWorkCoordinatorProvider;

  private final Provider<NetworkMonitor> networkMonitorProvider;

  private final Provider<AuthTokenStore> tokenStoreProvider;

  /**
   * Stores the providers in parameter order. The order must stay aligned with create, which passes
   * its arguments straight through.
   */
  private OriginalUploadService_Factory(Provider<OriginalUploadQueue> queueProvider,
      Provider<SysaTraRepository> repositoryProvider,
      Provider<SysaTraDatabase> databaseProvider,
      Provider<AlbumMembershipLocalStore> membershipStoreProvider,
      Provider<AlbumDetailSnapshotStore> snapshotStoreProvider,
      Provider<OriginalRequestStore> originalRequestStoreProvider,
      Provider<OriginalUploadProgressStore> progressStoreProvider,
      Provider<OriginalAssetExporter> exporterProvider,
      Provider<LiveMotionExporter> liveMotionExporterProvider,
      Provider<OriginalLiveMotionUploadLedger> liveMotionUploadLedgerProvider,
      Provider<ForegroundWorkCoordinator> foregroundWorkCoordinatorProvider,
      Provider<NetworkMonitor> networkMonitorProvider,
      Provider<AuthTokenStore> tokenStoreProvider) {
    this.queueProvider = queueProvider;
    this.repositoryProvider = repositoryProvider;
    this.databaseProvider = databaseProvider;
    this.membershipStoreProvider = membershipStoreProvider;
    this.snapshotStoreProvider = snapshotStoreProvider;
    this.originalRequestStoreProvider = originalRequestStoreProvider;
    this.progressStoreProvider = progressStoreProvider;
    this.exporterProvider = exporterProvider;
    this.liveMotionExporterProvider = liveMotionExporterProvider;
    this.liveMotionUploadLedgerProvider = liveMotionUploadLedgerProvider;
    this.foregroundWorkCoordinatorProvider = foregroundWorkCoordinatorProvider;
    this.networkMonitorProvider = networkMonitorProvider;
    this.tokenStoreProvider = tokenStoreProvider;
  }

  @Override
  public OriginalUploadService get() {
    // All thirteen providers are called eagerly, from the queue through the token store, so
    // building one service builds or fetches every dependency, including the exporters and the
    // network monitor.
    return newInstance(queueProvider.get(), repositoryProvider.get(), databaseProvider.get(), membershipStoreProvider.get(), snapshotStoreProvider.get(), originalRequestStoreProvider.get(), progressStoreProvider.get(), exporterProvider.get(), liveMotionExporterProvider.get(), liveMotionUploadLedgerProvider.get(), foregroundWorkCoordinatorProvider.get(), networkMonitorProvider.get(), tokenStoreProvider.get());
  }

  /**
   * Public way to build the factory. It passes all thirteen providers to the private constructor
   * without calling any of them.
   */
  public static OriginalUploadService_Factory create(Provider<OriginalUploadQueue> queueProvider,
      Provider<SysaTraRepository> repositoryProvider,
      Provider<SysaTraDatabase> databaseProvider,
      Provider<AlbumMembershipLocalStore> membershipStoreProvider,
      Provider<AlbumDetailSnapshotStore> snapshotStoreProvider,
      Provider<OriginalRequestStore> originalRequestStoreProvider,
      Provider<OriginalUploadProgressStore> progressStoreProvider,
      Provider<OriginalAssetExporter> exporterProvider,
      Provider<LiveMotionExporter> liveMotionExporterProvider,
      Provider<OriginalLiveMotionUploadLedger> liveMotionUploadLedgerProvider,
      Provider<ForegroundWorkCoordinator> foregroundWorkCoordinatorProvider,
      Provider<NetworkMonitor> networkMonitorProvider, Provider<AuthTokenStore> tokenStoreProvider) {
    return new OriginalUploadService_Factory(queueProvider, repositoryProvider, databaseProvider, membershipStoreProvider, snapshotStoreProvider, originalRequestStoreProvider, progressStoreProvider, exporterProvider, liveMotionExporterProvider, liveMotionUploadLedgerProvider, foregroundWorkCoordinatorProvider, networkMonitorProvider, tokenStoreProvider);
  }

  /**
   * Builds a service from thirteen ready dependencies. The parameter order here matches both the
   * service constructor and the order in which get() reads its providers.
   */
  public static OriginalUploadService newInstance(OriginalUploadQueue queue,
      SysaTraRepository repository, SysaTraDatabase database,
      AlbumMembershipLocalStore membershipStore, AlbumDetailSnapshotStore snapshotStore,
      OriginalRequestStore originalRequestStore, OriginalUploadProgressStore progressStore,
      OriginalAssetExporter exporter, LiveMotionExporter liveMotionExporter,
      OriginalLiveMotionUploadLedger liveMotionUploadLedger,
      ForegroundWorkCoordinator foregroundWorkCoordinator, NetworkMonitor networkMonitor,
      AuthTokenStore tokenStore) {
    return new OriginalUploadService(queue, repository, database, membershipStore, snapshotStore, originalRequestStore, progressStore, exporter, liveMotionExporter, liveMotionUploadLedger, foregroundWorkCoordinator, networkMonitor, tokenStore);
  }
}
