/*
 * Wires GroupShareNotifier with four dependencies: an album share-notify store, an album
 * membership store, the repository and the network monitor. create() keeps the providers, and each
 * get() resolves all four in order and hands them to newInstance, which calls the constructor
 * directly.
 */
package com.sysatra.feature.shared;

import com.sysatra.core.datastore.AlbumMembershipLocalStore;
import com.sysatra.core.datastore.AlbumShareNotifyLocalStore;
import com.sysatra.core.network.SysaTraRepository;
import com.sysatra.core.network.NetworkMonitor;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class GroupShareNotifier_Factory implements Factory<GroupShareNotifier> {
  private final Provider<AlbumShareNotifyLocalStore> storeProvider;

  private final Provider<AlbumMembershipLocalStore> membershipStoreProvider;

  private final Provider<SysaTraRepository> repositoryProvider;

  private final Provider<NetworkMonitor> networkMonitorProvider;

  private GroupShareNotifier_Factory(Provider<AlbumShareNotifyLocalStore> storeProvider,
      Provider<AlbumMembershipLocalStore> membershipStoreProvider,
      Provider<SysaTraRepository> repositoryProvider,
      Provider<NetworkMonitor> networkMonitorProvider) {
    this.storeProvider = storeProvider;
    this.membershipStoreProvider = membershipStoreProvider;
    this.repositoryProvider = repositoryProvider;
    this.networkMonitorProvider = networkMonitorProvider;
  }

  @Override
  public GroupShareNotifier get() {
    // Nothing is cached here, so two get() calls give two notifiers. Any sharing of the underlying
    // stores depends on how the supplied providers are scoped.
    return newInstance(storeProvider.get(), membershipStoreProvider.get(), repositoryProvider.get(), networkMonitorProvider.get());
  }

  public static GroupShareNotifier_Factory create(
      Provider<AlbumShareNotifyLocalStore> storeProvider,
      Provider<AlbumMembershipLocalStore> membershipStoreProvider,
      Provider<SysaTraRepository> repositoryProvider,
      Provider<NetworkMonitor> networkMonitorProvider) {
    return new GroupShareNotifier_Factory(storeProvider, membershipStoreProvider, repositoryProvider, networkMonitorProvider);
  }

  /**
   * Bypasses the providers, so callers that already hold the four objects can build a notifier,
   * passing them in the constructor's order.
   */
  public static GroupShareNotifier newInstance(AlbumShareNotifyLocalStore store,
      AlbumMembershipLocalStore membershipStore, SysaTraRepository repository,
      NetworkMonitor networkMonitor) {
    return new GroupShareNotifier(store, membershipStore, repository, networkMonitor);
  }
}
