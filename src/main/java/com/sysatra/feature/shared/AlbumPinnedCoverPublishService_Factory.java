/*
 * Builds AlbumPinnedCoverPublishService objects from an AlbumPinnedCoverSource, the membership
 * store, an AlbumFlushFingerprintSync, the repository, the ForegroundWorkCoordinator and the
 * NetworkMonitor. create wraps the six providers, get resolves them in that order and calls
 * newInstance, which invokes the constructor. A new service is made on every get call.
 */
package com.sysatra.feature.shared;

import com.sysatra.core.datastore.AlbumMembershipLocalStore;
import com.sysatra.core.network.SysaTraRepository;
import com.sysatra.core.network.NetworkMonitor;
import com.sysatra.feature.common.ForegroundWorkCoordinator;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class AlbumPinnedCoverPublishService_Factory implements Factory<AlbumPinnedCoverPublishService> {
  /**
   * AlbumPinnedCoverSource is a same-package type and, like the other dependencies, arrives
   * through its own provider.
   */
  private final Provider<AlbumPinnedCoverSource> pinSourceProvider;

  private final Provider<AlbumMembershipLocalStore> membershipStoreProvider;

  private final Provider<AlbumFlushFingerprintSync> fingerprintSyncProvider;

  private final Provider<SysaTraRepository> repositoryProvider;

  private final Provider<ForegroundWorkCoordinator> foregroundWorkCoordinatorProvider;

  private final Provider<NetworkMonitor> networkMonitorProvider;

  private AlbumPinnedCoverPublishService_Factory(Provider<AlbumPinnedCoverSource> pinSourceProvider,
      Provider<AlbumMembershipLocalStore> membershipStoreProvider,
      Provider<AlbumFlushFingerprintSync> fingerprintSyncProvider,
      Provider<SysaTraRepository> repositoryProvider,
      Provider<ForegroundWorkCoordinator> foregroundWorkCoordinatorProvider,
      Provider<NetworkMonitor> networkMonitorProvider) {
    this.pinSourceProvider = pinSourceProvider;
    this.membershipStoreProvider = membershipStoreProvider;
    this.fingerprintSyncProvider = fingerprintSyncProvider;
    this.repositoryProvider = repositoryProvider;
    this.foregroundWorkCoordinatorProvider = foregroundWorkCoordinatorProvider;
    this.networkMonitorProvider = networkMonitorProvider;
  }

  @Override
  public AlbumPinnedCoverPublishService get() {
    // The coordinator is resolved before the network monitor here, which matches this service's
    // constructor. All six types differ, so an argument in the wrong position would fail to
    // compile rather than pass the wrong value.
    return newInstance(pinSourceProvider.get(), membershipStoreProvider.get(), fingerprintSyncProvider.get(), repositoryProvider.get(), foregroundWorkCoordinatorProvider.get(), networkMonitorProvider.get());
  }

  public static AlbumPinnedCoverPublishService_Factory create(
      Provider<AlbumPinnedCoverSource> pinSourceProvider,
      Provider<AlbumMembershipLocalStore> membershipStoreProvider,
      Provider<AlbumFlushFingerprintSync> fingerprintSyncProvider,
      Provider<SysaTraRepository> repositoryProvider,
      Provider<ForegroundWorkCoordinator> foregroundWorkCoordinatorProvider,
      Provider<NetworkMonitor> networkMonitorProvider) {
    return new AlbumPinnedCoverPublishService_Factory(pinSourceProvider, membershipStoreProvider, fingerprintSyncProvider, repositoryProvider, foregroundWorkCoordinatorProvider, networkMonitorProvider);
  }

  /**
   * Lets a caller construct the service directly from resolved dependencies; get routes through
   * it, so this is the only place the constructor is called.
   */
  public static AlbumPinnedCoverPublishService newInstance(AlbumPinnedCoverSource pinSource,
      AlbumMembershipLocalStore membershipStore, AlbumFlushFingerprintSync fingerprintSync,
      SysaTraRepository repository, ForegroundWorkCoordinator foregroundWorkCoordinator,
      NetworkMonitor networkMonitor) {
    return new AlbumPinnedCoverPublishService(pinSource, membershipStore, fingerprintSync, repository, foregroundWorkCoordinator, networkMonitor);
  }
}
