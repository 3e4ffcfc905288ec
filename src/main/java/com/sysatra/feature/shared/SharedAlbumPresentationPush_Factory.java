/*
 * Supplies SharedAlbumPresentationPush with a network repository, two local album stores, the auth
 * token store, a network monitor and a contributor presentation sync. The providers are held and
 * read only when get() runs, in field order. The six values go to newInstance, which calls the
 * constructor, so each get() returns a fresh instance.
 */
package com.sysatra.feature.shared;

import com.sysatra.core.datastore.AlbumDetailSnapshotStore;
import com.sysatra.core.datastore.AlbumMembershipLocalStore;
import com.sysatra.core.datastore.AuthTokenStore;
import com.sysatra.core.network.SysaTraRepository;
import com.sysatra.core.network.NetworkMonitor;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class SharedAlbumPresentationPush_Factory implements Factory<SharedAlbumPresentationPush> {
  /**
   * These are kept as providers, so creating the factory resolves none of the six dependencies.
   */
  private final Provider<SysaTraRepository> repositoryProvider;

  private final Provider<AlbumMembershipLocalStore> membershipStoreProvider;

  private final Provider<AlbumDetailSnapshotStore> detailSnapshotStoreProvider;

  private final Provider<AuthTokenStore> authTokenStoreProvider;

  private final Provider<NetworkMonitor> networkMonitorProvider;

  private final Provider<AlbumContributorPresentationSync> contributorPresentationSyncProvider;

  private SharedAlbumPresentationPush_Factory(Provider<SysaTraRepository> repositoryProvider,
      Provider<AlbumMembershipLocalStore> membershipStoreProvider,
      Provider<AlbumDetailSnapshotStore> detailSnapshotStoreProvider,
      Provider<AuthTokenStore> authTokenStoreProvider,
      Provider<NetworkMonitor> networkMonitorProvider,
      Provider<AlbumContributorPresentationSync> contributorPresentationSyncProvider) {
    this.repositoryProvider = repositoryProvider;
    this.membershipStoreProvider = membershipStoreProvider;
    this.detailSnapshotStoreProvider = detailSnapshotStoreProvider;
    this.authTokenStoreProvider = authTokenStoreProvider;
    this.networkMonitorProvider = networkMonitorProvider;
    this.contributorPresentationSyncProvider = contributorPresentationSyncProvider;
  }

  @Override
  public SharedAlbumPresentationPush get() {
    // Because arguments are evaluated left to right, a failure in an earlier provider stops the
    // later ones from being queried, and no object is returned.
    return newInstance(repositoryProvider.get(), membershipStoreProvider.get(), detailSnapshotStoreProvider.get(), authTokenStoreProvider.get(), networkMonitorProvider.get(), contributorPresentationSyncProvider.get());
  }

  /**
   * This is the only public way to get the factory, since the constructor is private. The
   * providers are stored as given, with no null check.
   */
  public static SharedAlbumPresentationPush_Factory create(
      Provider<SysaTraRepository> repositoryProvider,
      Provider<AlbumMembershipLocalStore> membershipStoreProvider,
      Provider<AlbumDetailSnapshotStore> detailSnapshotStoreProvider,
      Provider<AuthTokenStore> authTokenStoreProvider,
      Provider<NetworkMonitor> networkMonitorProvider,
      Provider<AlbumContributorPresentationSync> contributorPresentationSyncProvider) {
    return new SharedAlbumPresentationPush_Factory(repositoryProvider, membershipStoreProvider, detailSnapshotStoreProvider, authTokenStoreProvider, networkMonitorProvider, contributorPresentationSyncProvider);
  }

  /**
   * Lets callers that hold ready values build the object directly. get() also goes through this
   * method, so a change to the constructor's parameters is handled in this one call site.
   */
  public static SharedAlbumPresentationPush newInstance(SysaTraRepository repository,
      AlbumMembershipLocalStore membershipStore,
      AlbumDetailSnapshotStore detailSnapshotStore, AuthTokenStore authTokenStore,
      NetworkMonitor networkMonitor, AlbumContributorPresentationSync contributorPresentationSync) {
    return new SharedAlbumPresentationPush(repository, membershipStore, detailSnapshotStore, authTokenStore, networkMonitor, contributorPresentationSync);
  }
}
