/*
 * Builds PersonTagPublisher instances for Dagger from eight providers. create stores the providers
 * once. Each get call then pulls a value from seven of them and hands the values, in constructor
 * order, to newInstance, which calls the PersonTagPublisher constructor. The outbox is handled
 * differently: it is wrapped in a Lazy instead of being fetched, so it is not requested until the
 * publisher first asks for it. The factory caches no publisher, so whether repeated get calls
 * share objects depends on how the providers behave.
 */
package com.sysatra.feature.shared;

import com.sysatra.core.database.SysaTraDatabase;
import com.sysatra.core.datastore.AlbumDetailSnapshotStore;
import com.sysatra.core.datastore.AlbumMembershipLocalStore;
import com.sysatra.core.datastore.PersonClusterShareStore;
import com.sysatra.core.datastore.RollingAlbumIdStore;
import com.sysatra.core.network.SysaTraRepository;
import com.sysatra.core.network.NetworkMonitor;

import dagger.Lazy;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;
import dagger.internal.Provider;

public final class PersonTagPublisher_Factory implements Factory<PersonTagPublisher> {
  private final Provider<AlbumMembershipLocalStore> membershipStoreProvider;

  private final Provider<PersonClusterShareStore> shareStoreProvider;

  private final Provider<SysaTraDatabase> databaseProvider;

  private final Provider<SysaTraRepository> repositoryProvider;

  private final Provider<NetworkMonitor> networkMonitorProvider;

  /**
   * This is the only provider that get does not call directly; it is passed to DoubleCheck.lazy
   * instead.
   */
  private final Provider<PersonTagOutbox> outboxProvider;

  private final Provider<AlbumDetailSnapshotStore> detailSnapshotStoreProvider;

  private final Provider<RollingAlbumIdStore> rollingAlbumIdStoreProvider;

  /**
   * Private, so instances come only from create; the eight providers are stored as given, with no
   * null checks.
   */
  private PersonTagPublisher_Factory(Provider<AlbumMembershipLocalStore> membershipStoreProvider,
      Provider<PersonClusterShareStore> shareStoreProvider,
      Provider<SysaTraDatabase> databaseProvider, Provider<SysaTraRepository> repositoryProvider,
      Provider<NetworkMonitor> networkMonitorProvider, Provider<PersonTagOutbox> outboxProvider,
      Provider<AlbumDetailSnapshotStore> detailSnapshotStoreProvider,
      Provider<RollingAlbumIdStore> rollingAlbumIdStoreProvider) {
    this.membershipStoreProvider = membershipStoreProvider;
    this.shareStoreProvider = shareStoreProvider;
    this.databaseProvider = databaseProvider;
    this.repositoryProvider = repositoryProvider;
    this.networkMonitorProvider = networkMonitorProvider;
    this.outboxProvider = outboxProvider;
    this.detailSnapshotStoreProvider = detailSnapshotStoreProvider;
    this.rollingAlbumIdStoreProvider = rollingAlbumIdStoreProvider;
  }

  @Override
  public PersonTagPublisher get() {
    // Arguments are matched to newInstance by position, so their order must follow its parameters.
    // DoubleCheck.lazy creates a new Lazy on each call. That Lazy asks outboxProvider at most once
    // and then returns the cached outbox, so each publisher gets its own lazy handle.
    return newInstance(membershipStoreProvider.get(), shareStoreProvider.get(), databaseProvider.get(), repositoryProvider.get(), networkMonitorProvider.get(), DoubleCheck.lazy(outboxProvider), detailSnapshotStoreProvider.get(), rollingAlbumIdStoreProvider.get());
  }

  public static PersonTagPublisher_Factory create(
      Provider<AlbumMembershipLocalStore> membershipStoreProvider,
      Provider<PersonClusterShareStore> shareStoreProvider,
      Provider<SysaTraDatabase> databaseProvider,
      Provider<SysaTraRepository> repositoryProvider,
      Provider<NetworkMonitor> networkMonitorProvider,
      Provider<PersonTagOutbox> outboxProvider,
      Provider<AlbumDetailSnapshotStore> detailSnapshotStoreProvider,
      Provider<RollingAlbumIdStore> rollingAlbumIdStoreProvider) {
    return new PersonTagPublisher_Factory(membershipStoreProvider, shareStoreProvider, databaseProvider, repositoryProvider, networkMonitorProvider, outboxProvider, detailSnapshotStoreProvider, rollingAlbumIdStoreProvider);
  }

  /**
   * Static, so code that already holds the objects can build a publisher without providers; the
   * outbox still arrives as a Lazy and is only resolved when the publisher calls its get.
   */
  public static PersonTagPublisher newInstance(AlbumMembershipLocalStore membershipStore,
      PersonClusterShareStore shareStore, SysaTraDatabase database,
      SysaTraRepository repository, NetworkMonitor networkMonitor, Lazy<PersonTagOutbox> outbox,
      AlbumDetailSnapshotStore detailSnapshotStore, RollingAlbumIdStore rollingAlbumIdStore) {
    return new PersonTagPublisher(membershipStore, shareStore, database, repository, networkMonitor, outbox, detailSnapshotStore, rollingAlbumIdStore);
  }
}
