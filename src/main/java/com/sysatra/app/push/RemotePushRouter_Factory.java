/*
 * Builds RemotePushRouter objects for Dagger from six dependencies that cover in-app messages,
 * shared album local wiping, contribute targets, contributor permission notices, album lifecycle
 * events and pending album deep links. Each dependency sits behind its own provider, and get
 * resolves all six on each call before passing them to newInstance. The private constructor,
 * create and newInstance all take their arguments in the same order, and that order must match
 * RemotePushRouter's constructor.
 */
package com.sysatra.app.push;

import com.sysatra.app.navigation.PendingAlbumDeepLinkStore;
import com.sysatra.core.datastore.AlbumContributeTargetStore;
import com.sysatra.core.datastore.AlbumLifecycleEventBus;
import com.sysatra.core.datastore.ContributorPermissionNoticeStore;
import com.sysatra.core.datastore.InAppMessageStore;
import com.sysatra.feature.shared.SharedAlbumLocalWipe;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class RemotePushRouter_Factory implements Factory<RemotePushRouter> {
  /**
   * The six provider fields are set once in the constructor and are read only inside get.
   */
  private final Provider<InAppMessageStore> messageStoreProvider;

  private final Provider<SharedAlbumLocalWipe> localWipeProvider;

  private final Provider<AlbumContributeTargetStore> contributeTargetStoreProvider;

  private final Provider<ContributorPermissionNoticeStore> contributorNoticeStoreProvider;

  private final Provider<AlbumLifecycleEventBus> eventBusProvider;

  private final Provider<PendingAlbumDeepLinkStore> pendingAlbumDeepLinkStoreProvider;

  private RemotePushRouter_Factory(Provider<InAppMessageStore> messageStoreProvider,
      Provider<SharedAlbumLocalWipe> localWipeProvider,
      Provider<AlbumContributeTargetStore> contributeTargetStoreProvider,
      Provider<ContributorPermissionNoticeStore> contributorNoticeStoreProvider,
      Provider<AlbumLifecycleEventBus> eventBusProvider,
      Provider<PendingAlbumDeepLinkStore> pendingAlbumDeepLinkStoreProvider) {
    this.messageStoreProvider = messageStoreProvider;
    this.localWipeProvider = localWipeProvider;
    this.contributeTargetStoreProvider = contributeTargetStoreProvider;
    this.contributorNoticeStoreProvider = contributorNoticeStoreProvider;
    this.eventBusProvider = eventBusProvider;
    this.pendingAlbumDeepLinkStoreProvider = pendingAlbumDeepLinkStoreProvider;
  }

  @Override
  public RemotePushRouter get() {
    // The providers are queried in field order, from the message store first to the deep link
    // store last. If a provider builds its value on demand, that is also the order in which the
    // values are created.
    return newInstance(messageStoreProvider.get(), localWipeProvider.get(), contributeTargetStoreProvider.get(), contributorNoticeStoreProvider.get(), eventBusProvider.get(), pendingAlbumDeepLinkStoreProvider.get());
  }

  /**
   * This is the only way to obtain the factory, since the constructor is private.
   */
  public static RemotePushRouter_Factory create(
      Provider<InAppMessageStore> messageStoreProvider,
      Provider<SharedAlbumLocalWipe> localWipeProvider,
      Provider<AlbumContributeTargetStore> contributeTargetStoreProvider,
      Provider<ContributorPermissionNoticeStore> contributorNoticeStoreProvider,
      Provider<AlbumLifecycleEventBus> eventBusProvider,
      Provider<PendingAlbumDeepLinkStore> pendingAlbumDeepLinkStoreProvider) {
    return new RemotePushRouter_Factory(messageStoreProvider, localWipeProvider, contributeTargetStoreProvider, contributorNoticeStoreProvider, eventBusProvider, pendingAlbumDeepLinkStoreProvider);
  }

  public static RemotePushRouter newInstance(InAppMessageStore messageStore,
      SharedAlbumLocalWipe localWipe, AlbumContributeTargetStore contributeTargetStore,
      ContributorPermissionNoticeStore contributorNoticeStore, AlbumLifecycleEventBus eventBus,
      PendingAlbumDeepLinkStore pendingAlbumDeepLinkStore) {
    return new RemotePushRouter(messageStore, localWipe, contributeTargetStore, contributorNoticeStore, eventBus, pendingAlbumDeepLinkStore);
  }
}
