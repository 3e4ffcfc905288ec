/*
 * Supplies AlbumShareImageDrain instances to Dagger from sixteen providers covering the
 * repository, album stores, image export, network state, upload progress and failure tracking, the
 * database, device id and notifiers. create only stores the providers. On get, fifteen are
 * resolved at once while the album sync service is handed over as a Lazy, and newInstance passes
 * everything to the constructor in the same positional order. When a dependency is added or
 * removed, the field list, the constructor, create, get and newInstance must all change together
 * and keep that order.
 */
package com.sysatra.feature.shared;

import com.sysatra.core.common.DeviceIdProvider;
import com.sysatra.core.database.SysaTraDatabase;
import com.sysatra.core.datastore.AlbumContributeTargetStore;
import com.sysatra.core.datastore.AlbumDetailSnapshotStore;
import com.sysatra.core.datastore.AlbumMembershipLocalStore;
import com.sysatra.core.network.SysaTraRepository;
import com.sysatra.core.network.NetworkMonitor;
import com.sysatra.feature.common.ForegroundWorkCoordinator;
import com.sysatra.feature.common.ShareUploadFailureLedger;
import com.sysatra.feature.common.ShareUploadProgressReporter;

import dagger.Lazy;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;
import dagger.internal.Provider;

public final class AlbumShareImageDrain_Factory implements Factory<AlbumShareImageDrain> {
  private final Provider<SysaTraRepository> repositoryProvider;

  private final Provider<AlbumMembershipLocalStore> membershipStoreProvider;

  private final Provider<AlbumDetailSnapshotStore> detailSnapshotStoreProvider;

  private final Provider<AlbumContributeTargetStore> contributeTargetStoreProvider;

  private final Provider<AlbumFlushFingerprintSync> fingerprintSyncProvider;

  private final Provider<ShareImageExporter> shareImageExporterProvider;

  private final Provider<NetworkMonitor> networkMonitorProvider;

  /**
   * Unlike every other provider here, this one is never called inside get; it is only wrapped in a
   * Lazy, so building the service is left to the drain.
   */
  private final Provider<AlbumSyncService> albumSyncServiceProvider;

  private final Provider<ForegroundWorkCoordinator> foregroundWorkCoordinatorProvider;

  private final Provider<ShareUploadProgressReporter> progressReporterProvider;

  private final Provider<ShareUploadPendingCounter> pendingCounterProvider;

  private final Provider<ShareUploadFailureLedger> failureLedgerProvider;

  private final Provider<SysaTraDatabase> databaseProvider;

  /**
   * Typed as a Provider of DeviceIdProvider, so get calls it once to obtain the DeviceIdProvider
   * object itself, which the drain then holds.
   */
  private final Provider<DeviceIdProvider> deviceIdProvider;

  private final Provider<FamilyShareNotifier> familyShareNotifierProvider;

  private final Provider<GroupShareNotifier> groupShareNotifierProvider;

  /**
   * Private, so a factory can only be obtained through create, and the providers stay unresolved
   * until get is called.
   */
  private AlbumShareImageDrain_Factory(Provider<SysaTraRepository> repositoryProvider,
      Provider<AlbumMembershipLocalStore> membershipStoreProvider,
      Provider<AlbumDetailSnapshotStore> detailSnapshotStoreProvider,
      Provider<AlbumContributeTargetStore> contributeTargetStoreProvider,
      Provider<AlbumFlushFingerprintSync> fingerprintSyncProvider,
      Provider<ShareImageExporter> shareImageExporterProvider,
      Provider<NetworkMonitor> networkMonitorProvider,
      Provider<AlbumSyncService> albumSyncServiceProvider,
      Provider<ForegroundWorkCoordinator> foregroundWorkCoordinatorProvider,
      Provider<ShareUploadProgressReporter> progressReporterProvider,
      Provider<ShareUploadPendingCounter> pendingCounterProvider,
      Provider<ShareUploadFailureLedger> failureLedgerProvider,
      Provider<SysaTraDatabase> databaseProvider, Provider<DeviceIdProvider> deviceIdProvider,
      Provider<FamilyShareNotifier> familyShareNotifierProvider,
      Provider<GroupShareNotifier> groupShareNotifierProvider) {
    this.repositoryProvider = repositoryProvider;
    this.membershipStoreProvider = membershipStoreProvider;
    this.detailSnapshotStoreProvider = detailSnapshotStoreProvider;
    this.contributeTargetStoreProvider = contributeTargetStoreProvider;
    this.fingerprintSyncProvider = fingerprintSyncProvider;
    this.shareImageExporterProvider = shareImageExporterProvider;
    this.networkMonitorProvider = networkMonitorProvider;
    this.albumSyncServiceProvider = albumSyncServiceProvider;
    this.foregroundWorkCoordinatorProvider = foregroundWorkCoordinatorProvider;
    this.progressReporterProvider = progressReporterProvider;
    this.pendingCounterProvider = pendingCounterProvider;
    this.failureLedgerProvider = failureLedgerProvider;
    this.databaseProvider = databaseProvider;
    this.deviceIdProvider = deviceIdProvider;
    this.familyShareNotifierProvider = familyShareNotifierProvider;
    this.groupShareNotifierProvider = groupShareNotifierProvider;
  }

  @Override
  public AlbumShareImageDrain get() {
    // DoubleCheck.lazy gives each new drain its own Lazy, which calls albumSyncServiceProvider
    // only on its first get and returns that same instance afterwards, so no AlbumSyncService is
    // built while the drain itself is constructed. Every other dependency is resolved right here,
    // and each call to this method yields a new drain.
    return newInstance(repositoryProvider.get(), membershipStoreProvider.get(), detailSnapshotStoreProvider.get(), contributeTargetStoreProvider.get(), fingerprintSyncProvider.get(), shareImageExporterProvider.get(), networkMonitorProvider.get(), DoubleCheck.lazy(albumSyncServiceProvider), foregroundWorkCoordinatorProvider.get(), progressReporterProvider.get(), pendingCounterProvider.get(), failureLedgerProvider.get(), databaseProvider.get(), deviceIdProvider.get(), familyShareNotifierProvider.get(), groupShareNotifierProvider.get());
  }

  /**
   * Stores the sixteen providers without calling any of them, so building the factory triggers no
   * dependency creation.
   */
  public static AlbumShareImageDrain_Factory create(
      Provider<SysaTraRepository> repositoryProvider,
      Provider<AlbumMembershipLocalStore> membershipStoreProvider,
      Provider<AlbumDetailSnapshotStore> detailSnapshotStoreProvider,
      Provider<AlbumContributeTargetStore> contributeTargetStoreProvider,
      Provider<AlbumFlushFingerprintSync> fingerprintSyncProvider,
      Provider<ShareImageExporter> shareImageExporterProvider,
      Provider<NetworkMonitor> networkMonitorProvider,
      Provider<AlbumSyncService> albumSyncServiceProvider,
      Provider<ForegroundWorkCoordinator> foregroundWorkCoordinatorProvider,
      Provider<ShareUploadProgressReporter> progressReporterProvider,
      Provider<ShareUploadPendingCounter> pendingCounterProvider,
      Provider<ShareUploadFailureLedger> failureLedgerProvider,
      Provider<SysaTraDatabase> databaseProvider, Provider<DeviceIdProvider> deviceIdProvider,
      Provider<FamilyShareNotifier> familyShareNotifierProvider,
      Provider<GroupShareNotifier> groupShareNotifierProvider) {
    return new AlbumShareImageDrain_Factory(repositoryProvider, membershipStoreProvider, detailSnapshotStoreProvider, contributeTargetStoreProvider, fingerprintSyncProvider, shareImageExporterProvider, networkMonitorProvider, albumSyncServiceProvider, foregroundWorkCoordinatorProvider, progressReporterProvider, pendingCounterProvider, failureLedgerProvider, databaseProvider, deviceIdProvider, familyShareNotifierProvider, groupShareNotifierProvider);
  }

  /**
   * Takes the album sync service as a Lazy rather than an instance, so a caller building a drain
   * by hand must supply a Lazy as well, for example DoubleCheck.lazy over its own provider, to
   * keep the deferred creation that get relies on.
   */
  public static AlbumShareImageDrain newInstance(SysaTraRepository repository,
      AlbumMembershipLocalStore membershipStore, AlbumDetailSnapshotStore detailSnapshotStore,
      AlbumContributeTargetStore contributeTargetStore,
      AlbumFlushFingerprintSync fingerprintSync, ShareImageExporter shareImageExporter,
      NetworkMonitor networkMonitor, Lazy<AlbumSyncService> albumSyncServiceLazy,
      ForegroundWorkCoordinator foregroundWorkCoordinator,
      ShareUploadProgressReporter progressReporter, ShareUploadPendingCounter pendingCounter,
      ShareUploadFailureLedger failureLedger, SysaTraDatabase database,
      DeviceIdProvider deviceIdProvider, FamilyShareNotifier familyShareNotifier,
      GroupShareNotifier groupShareNotifier) {
    // Argument order here must match the drain constructor exactly; most parameters have distinct
    // types, so a swap would not compile, but keeping the order aligned with get avoids confusion
    // when types are added.
    return new AlbumShareImageDrain(repository, membershipStore, detailSnapshotStore, contributeTargetStore, fingerprintSync, shareImageExporter, networkMonitor, albumSyncServiceLazy, foregroundWorkCoordinator, progressReporter, pendingCounter, failureLedger, database, deviceIdProvider, familyShareNotifier, groupShareNotifier);
  }
}
