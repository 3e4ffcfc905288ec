/*
 * Supplies AlbumShareVideoDrain instances to Dagger from eleven providers, taking a video
 * transcoder where the image drain factory takes an exporter, and without the progress reporter,
 * pending counter, device id or notifier dependencies. create only stores the providers; get
 * resolves ten of them at call time and hands the album sync service over as a Lazy, and
 * newInstance passes the lot to the constructor in the same positional order.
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

public final class AlbumShareVideoDrain_Factory implements Factory<AlbumShareVideoDrain> {
  private final Provider<SysaTraRepository> repositoryProvider;

  private final Provider<AlbumMembershipLocalStore> membershipStoreProvider;

  private final Provider<AlbumDetailSnapshotStore> detailSnapshotStoreProvider;

  private final Provider<AlbumContributeTargetStore> contributeTargetStoreProvider;

  private final Provider<AlbumFlushFingerprintSync> fingerprintSyncProvider;

  /**
   * Resolved on every get like the other eager providers, so each new drain receives whatever
   * transcoder instance the provider returns at that moment.
   */
  private final Provider<ShareVideoTranscoder> transcoderProvider;

  private final Provider<NetworkMonitor> networkMonitorProvider;

  /**
   * Never invoked inside get; it is only wrapped in a Lazy so that resolving the service happens
   * inside the drain, on its first use.
   */
  private final Provider<AlbumSyncService> albumSyncServiceProvider;

  private final Provider<ForegroundWorkCoordinator> foregroundWorkCoordinatorProvider;

  private final Provider<ShareUploadFailureLedger> failureLedgerProvider;

  private final Provider<SysaTraDatabase> databaseProvider;

  /**
   * Private, so the factory is built only through create, and storing the providers here resolves
   * none of them.
   */
  private AlbumShareVideoDrain_Factory(Provider<SysaTraRepository> repositoryProvider,
      Provider<AlbumMembershipLocalStore> membershipStoreProvider,
      Provider<AlbumDetailSnapshotStore> detailSnapshotStoreProvider,
      Provider<AlbumContributeTargetStore> contributeTargetStoreProvider,
      Provider<AlbumFlushFingerprintSync> fingerprintSyncProvider,
      Provider<ShareVideoTranscoder> transcoderProvider,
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
    this.transcoderProvider = transcoderProvider;
    this.networkMonitorProvider = networkMonitorProvider;
    this.albumSyncServiceProvider = albumSyncServiceProvider;
    this.foregroundWorkCoordinatorProvider = foregroundWorkCoordinatorProvider;
    this.failureLedgerProvider = failureLedgerProvider;
    this.databaseProvider = databaseProvider;
  }

  @Override
  public AlbumShareVideoDrain get() {
    // Each call builds a new drain with a fresh DoubleCheck wrapper, so two drains never share one
    // Lazy even if the underlying provider returns the same service; the remaining ten
    // dependencies are resolved immediately, in the order the constructor expects.
    return newInstance(repositoryProvider.get(), membershipStoreProvider.get(), detailSnapshotStoreProvider.get(), contributeTargetStoreProvider.get(), fingerprintSyncProvider.get(), transcoderProvider.get(), networkMonitorProvider.get(), DoubleCheck.lazy(albumSyncServiceProvider), foregroundWorkCoordinatorProvider.get(), failureLedgerProvider.get(), databaseProvider.get());
  }

  /**
   * The only way to obtain this factory; it just forwards the eleven providers to the private
   * constructor.
   */
  public static AlbumShareVideoDrain_Factory create(
      Provider<SysaTraRepository> repositoryProvider,
      Provider<AlbumMembershipLocalStore> membershipStoreProvider,
      Provider<AlbumDetailSnapshotStore> detailSnapshotStoreProvider,
      Provider<AlbumContributeTargetStore> contributeTargetStoreProvider,
      Provider<AlbumFlushFingerprintSync> fingerprintSyncProvider,
      Provider<ShareVideoTranscoder> transcoderProvider,
      Provider<NetworkMonitor> networkMonitorProvider,
      Provider<AlbumSyncService> albumSyncServiceProvider,
      Provider<ForegroundWorkCoordinator> foregroundWorkCoordinatorProvider,
      Provider<ShareUploadFailureLedger> failureLedgerProvider,
      Provider<SysaTraDatabase> databaseProvider) {
    return new AlbumShareVideoDrain_Factory(repositoryProvider, membershipStoreProvider, detailSnapshotStoreProvider, contributeTargetStoreProvider, fingerprintSyncProvider, transcoderProvider, networkMonitorProvider, albumSyncServiceProvider, foregroundWorkCoordinatorProvider, failureLedgerProvider, databaseProvider);
  }

  /**
   * Expects the album sync service as a Lazy, so building a drain directly means wrapping a
   * provider, for example with DoubleCheck.lazy, to match what get passes.
   */
  public static AlbumShareVideoDrain newInstance(SysaTraRepository repository,
      AlbumMembershipLocalStore membershipStore, AlbumDetailSnapshotStore detailSnapshotStore,
      AlbumContributeTargetStore contributeTargetStore,
      AlbumFlushFingerprintSync fingerprintSync, ShareVideoTranscoder transcoder,
      NetworkMonitor networkMonitor, Lazy<AlbumSyncService> albumSyncServiceLazy,
      ForegroundWorkCoordinator foregroundWorkCoordinator,
      ShareUploadFailureLedger failureLedger, SysaTraDatabase database) {
    return new AlbumShareVideoDrain(repository, membershipStore, detailSnapshotStore, contributeTargetStore, fingerprintSync, transcoder, networkMonitor, albumSyncServiceLazy, foregroundWorkCoordinator, failureLedger, database);
  }
}
