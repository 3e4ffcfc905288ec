/*
 * Builds AlbumContributorPresentationSync objects from six dependency providers under the
 * dagger.internal.Factory contract. create wraps the providers, get resolves each one and hands
 * the results to newInstance, and newInstance calls the constructor, so it can also be used with
 * dependencies a caller already holds. The factory keeps no instance of its own, so each get call
 * constructs a new AlbumContributorPresentationSync.
 */
package com.sysatra.feature.shared;

import com.sysatra.core.database.SysaTraDatabase;
import com.sysatra.core.datastore.AlbumMembershipLocalStore;
import com.sysatra.core.network.SysaTraRepository;
import com.sysatra.core.network.NetworkMonitor;
import com.sysatra.feature.common.ForegroundWorkCoordinator;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class AlbumContributorPresentationSync_Factory implements Factory<AlbumContributorPresentationSync> {
  private final Provider<SysaTraRepository> repositoryProvider;

  private final Provider<SysaTraDatabase> databaseProvider;

  private final Provider<AlbumMembershipLocalStore> membershipStoreProvider;

  /**
   * The fingerprint sync comes in through its own provider, so whether this object shares an
   * AlbumFlushFingerprintSync with other consumers is decided by the provider passed to create,
   * not here.
   */
  private final Provider<AlbumFlushFingerprintSync> fingerprintSyncProvider;

  private final Provider<NetworkMonitor> networkMonitorProvider;

  private final Provider<ForegroundWorkCoordinator> foregroundWorkCoordinatorProvider;

  /**
   * Private, so create is the only way to build the factory; the six providers are stored without
   * being called.
   */
  private AlbumContributorPresentationSync_Factory(Provider<SysaTraRepository> repositoryProvider,
      Provider<SysaTraDatabase> databaseProvider,
      Provider<AlbumMembershipLocalStore> membershipStoreProvider,
      Provider<AlbumFlushFingerprintSync> fingerprintSyncProvider,
      Provider<NetworkMonitor> networkMonitorProvider,
      Provider<ForegroundWorkCoordinator> foregroundWorkCoordinatorProvider) {
    this.repositoryProvider = repositoryProvider;
    this.databaseProvider = databaseProvider;
    this.membershipStoreProvider = membershipStoreProvider;
    this.fingerprintSyncProvider = fingerprintSyncProvider;
    this.networkMonitorProvider = networkMonitorProvider;
    this.foregroundWorkCoordinatorProvider = foregroundWorkCoordinatorProvider;
  }

  @Override
  public AlbumContributorPresentationSync get() {
    // Java evaluates arguments left to right, so the providers are called in constructor order. If
    // one throws, the exception leaves get and no instance is built, but the providers earlier in
    // the list have already run. Null results are passed on unchecked.
    return newInstance(repositoryProvider.get(), databaseProvider.get(), membershipStoreProvider.get(), fingerprintSyncProvider.get(), networkMonitorProvider.get(), foregroundWorkCoordinatorProvider.get());
  }

  public static AlbumContributorPresentationSync_Factory create(
      Provider<SysaTraRepository> repositoryProvider,
      Provider<SysaTraDatabase> databaseProvider,
      Provider<AlbumMembershipLocalStore> membershipStoreProvider,
      Provider<AlbumFlushFingerprintSync> fingerprintSyncProvider,
      Provider<NetworkMonitor> networkMonitorProvider,
      Provider<ForegroundWorkCoordinator> foregroundWorkCoordinatorProvider) {
    return new AlbumContributorPresentationSync_Factory(repositoryProvider, databaseProvider, membershipStoreProvider, fingerprintSyncProvider, networkMonitorProvider, foregroundWorkCoordinatorProvider);
  }

  /**
   * The parameter order must match the AlbumContributorPresentationSync constructor. All six
   * parameter types differ, so a misordered argument fails to compile rather than passing the
   * wrong dependency.
   */
  public static AlbumContributorPresentationSync newInstance(SysaTraRepository repository,
      SysaTraDatabase database, AlbumMembershipLocalStore membershipStore,
      AlbumFlushFingerprintSync fingerprintSync, NetworkMonitor networkMonitor,
      ForegroundWorkCoordinator foregroundWorkCoordinator) {
    return new AlbumContributorPresentationSync(repository, database, membershipStore, fingerprintSync, networkMonitor, foregroundWorkCoordinator);
  }
}
