/*
 * Builds ReactionDanmakuViewModel instances for Dagger by keeping one Provider per constructor
 * dependency and resolving every one of them each time get runs. create wraps the seven providers
 * into a factory. get pulls a value from each provider and passes them to newInstance. newInstance
 * calls the constructor directly, so code that already holds the dependencies can skip the
 * providers. The argument order in get and newInstance must follow the constructor's parameter
 * order; because all seven parameter types differ, a misordered argument fails to compile instead
 * of wiring the wrong store.
 */
package com.sysatra.feature.albums;

import com.sysatra.core.datastore.AlbumDetailSnapshotStore;
import com.sysatra.core.datastore.AlbumMembershipLocalStore;
import com.sysatra.core.datastore.AuthTokenStore;
import com.sysatra.core.datastore.RollingAlbumIdStore;
import com.sysatra.core.network.SysaTraRepository;
import com.sysatra.core.network.NetworkMonitor;
import com.sysatra.core.widgetfeed.WidgetFeedStore;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class ReactionDanmakuViewModel_Factory implements Factory<ReactionDanmakuViewModel> {
  private final Provider<WidgetFeedStore> storeProvider;

  private final Provider<SysaTraRepository> repositoryProvider;

  private final Provider<AlbumDetailSnapshotStore> snapshotStoreProvider;

  private final Provider<AlbumMembershipLocalStore> membershipStoreProvider;

  private final Provider<RollingAlbumIdStore> rollingAlbumIdStoreProvider;

  private final Provider<NetworkMonitor> networkMonitorProvider;

  private final Provider<AuthTokenStore> tokenStoreProvider;

  /**
   * Private, so create is the only way to build the factory; providers are kept unresolved so no
   * dependency is built until get is called.
   */
  private ReactionDanmakuViewModel_Factory(Provider<WidgetFeedStore> storeProvider,
      Provider<SysaTraRepository> repositoryProvider,
      Provider<AlbumDetailSnapshotStore> snapshotStoreProvider,
      Provider<AlbumMembershipLocalStore> membershipStoreProvider,
      Provider<RollingAlbumIdStore> rollingAlbumIdStoreProvider,
      Provider<NetworkMonitor> networkMonitorProvider, Provider<AuthTokenStore> tokenStoreProvider) {
    this.storeProvider = storeProvider;
    this.repositoryProvider = repositoryProvider;
    this.snapshotStoreProvider = snapshotStoreProvider;
    this.membershipStoreProvider = membershipStoreProvider;
    this.rollingAlbumIdStoreProvider = rollingAlbumIdStoreProvider;
    this.networkMonitorProvider = networkMonitorProvider;
    this.tokenStoreProvider = tokenStoreProvider;
  }

  @Override
  public ReactionDanmakuViewModel get() {
    // Each call resolves all seven providers again, so whether two view models share a store
    // depends on the scope each provider was bound with, not on this factory.
    return newInstance(storeProvider.get(), repositoryProvider.get(), snapshotStoreProvider.get(), membershipStoreProvider.get(), rollingAlbumIdStoreProvider.get(), networkMonitorProvider.get(), tokenStoreProvider.get());
  }

  public static ReactionDanmakuViewModel_Factory create(Provider<WidgetFeedStore> storeProvider,
      Provider<SysaTraRepository> repositoryProvider,
      Provider<AlbumDetailSnapshotStore> snapshotStoreProvider,
      Provider<AlbumMembershipLocalStore> membershipStoreProvider,
      Provider<RollingAlbumIdStore> rollingAlbumIdStoreProvider,
      Provider<NetworkMonitor> networkMonitorProvider, Provider<AuthTokenStore> tokenStoreProvider) {
    // Returns a new factory on every call; nothing is cached here.
    return new ReactionDanmakuViewModel_Factory(storeProvider, repositoryProvider, snapshotStoreProvider, membershipStoreProvider, rollingAlbumIdStoreProvider, networkMonitorProvider, tokenStoreProvider);
  }

  public static ReactionDanmakuViewModel newInstance(WidgetFeedStore store,
      SysaTraRepository repository, AlbumDetailSnapshotStore snapshotStore,
      AlbumMembershipLocalStore membershipStore, RollingAlbumIdStore rollingAlbumIdStore,
      NetworkMonitor networkMonitor, AuthTokenStore tokenStore) {
    // Passes the arguments straight to the constructor in the same order, with nothing checked or
    // defaulted.
    return new ReactionDanmakuViewModel(store, repository, snapshotStore, membershipStore, rollingAlbumIdStore, networkMonitor, tokenStore);
  }
}
