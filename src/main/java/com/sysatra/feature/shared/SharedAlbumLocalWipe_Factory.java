/*
 * Supplies SharedAlbumLocalWipe with the stores, repository, event bus and defaults object it is
 * built from. create stores twelve providers without calling them. Each get() then asks every
 * provider for its current value, in field order, and hands the results to newInstance, which
 * calls the constructor once. Nothing is cached here, so each get() returns a new
 * SharedAlbumLocalWipe. Whether those instances share their dependencies depends only on the
 * providers passed in.
 */
package com.sysatra.feature.shared;

import com.sysatra.core.datastore.AlbumContributeTargetStore;
import com.sysatra.core.datastore.AlbumDetailSnapshotStore;
import com.sysatra.core.datastore.AlbumLifecycleEventBus;
import com.sysatra.core.datastore.AlbumMembershipLocalStore;
import com.sysatra.core.datastore.AlbumShareNotifyLocalStore;
import com.sysatra.core.datastore.ContributorPermissionNoticeStore;
import com.sysatra.core.datastore.InAppMessageStore;
import com.sysatra.core.datastore.SharedAlbumSnapshotStore;

import dagger.internal.Factory;
import dagger.internal.Provider;

/**
 * Implements Dagger's Factory, so a component can either inject a Provider of SharedAlbumLocalWipe
 * or call get() directly.
 */
public final class SharedAlbumLocalWipe_Factory implements Factory<SharedAlbumLocalWipe> {
  /**
   * The factory keeps providers rather than their values, so no dependency is resolved until get()
   * runs, and building the factory creates none of the twelve stores.
   */
  private final Provider<AlbumMembershipLocalStore> membershipStoreProvider;

  private final Provider<AlbumDetailSnapshotStore> detailSnapshotStoreProvider;

  private final Provider<SharedAlbumSnapshotStore> sharedSnapshotStoreProvider;

  private final Provider<AlbumContributeTargetStore> contributeTargetStoreProvider;

  private final Provider<ContributorPermissionNoticeStore> contributorNoticeStoreProvider;

  private final Provider<OriginalRequestStore> originalRequestStoreProvider;

  private final Provider<SharedAlbumRepository> sharedAlbumRepositoryProvider;

  private final Provider<SharedAlbumUnseenStore> sharedUnseenStoreProvider;

  private final Provider<InAppMessageStore> messageStoreProvider;

  private final Provider<AlbumLifecycleEventBus> eventBusProvider;

  private final Provider<AlbumShareNotifyLocalStore> shareNotifyStoreProvider;

  private final Provider<EventAlbumAutoCollectMemberDefaults> eventAutoCollectMemberDefaultsProvider;

  /**
   * Private: callers go through create, which takes the same twelve providers in the same order.
   */
  private SharedAlbumLocalWipe_Factory(Provider<AlbumMembershipLocalStore> membershipStoreProvider,
      Provider<AlbumDetailSnapshotStore> detailSnapshotStoreProvider,
      Provider<SharedAlbumSnapshotStore> sharedSnapshotStoreProvider,
      Provider<AlbumContributeTargetStore> contributeTargetStoreProvider,
      Provider<ContributorPermissionNoticeStore> contributorNoticeStoreProvider,
      Provider<OriginalRequestStore> originalRequestStoreProvider,
      Provider<SharedAlbumRepository> sharedAlbumRepositoryProvider,
      Provider<SharedAlbumUnseenStore> sharedUnseenStoreProvider,
      Provider<InAppMessageStore> messageStoreProvider,
      Provider<AlbumLifecycleEventBus> eventBusProvider,
      Provider<AlbumShareNotifyLocalStore> shareNotifyStoreProvider,
      Provider<EventAlbumAutoCollectMemberDefaults> eventAutoCollectMemberDefaultsProvider) {
    this.membershipStoreProvider = membershipStoreProvider;
    this.detailSnapshotStoreProvider = detailSnapshotStoreProvider;
    this.sharedSnapshotStoreProvider = sharedSnapshotStoreProvider;
    this.contributeTargetStoreProvider = contributeTargetStoreProvider;
    this.contributorNoticeStoreProvider = contributorNoticeStoreProvider;
    this.originalRequestStoreProvider = originalRequestStoreProvider;
    this.sharedAlbumRepositoryProvider = sharedAlbumRepositoryProvider;
    this.sharedUnseenStoreProvider = sharedUnseenStoreProvider;
    this.messageStoreProvider = messageStoreProvider;
    this.eventBusProvider = eventBusProvider;
    this.shareNotifyStoreProvider = shareNotifyStoreProvider;
    this.eventAutoCollectMemberDefaultsProvider = eventAutoCollectMemberDefaultsProvider;
  }

  @Override
  public SharedAlbumLocalWipe get() {
    // Java evaluates the arguments left to right, so if one provider throws, the providers after
    // it are never called and no instance is made. This order must match the newInstance parameter
    // list, which in turn mirrors the constructor.
    return newInstance(membershipStoreProvider.get(), detailSnapshotStoreProvider.get(), sharedSnapshotStoreProvider.get(), contributeTargetStoreProvider.get(), contributorNoticeStoreProvider.get(), originalRequestStoreProvider.get(), sharedAlbumRepositoryProvider.get(), sharedUnseenStoreProvider.get(), messageStoreProvider.get(), eventBusProvider.get(), shareNotifyStoreProvider.get(), eventAutoCollectMemberDefaultsProvider.get());
  }

  /**
   * Static entry point for wiring. It only stores the providers, so it can be called before any of
   * the dependencies can be produced.
   */
  public static SharedAlbumLocalWipe_Factory create(
      Provider<AlbumMembershipLocalStore> membershipStoreProvider,
      Provider<AlbumDetailSnapshotStore> detailSnapshotStoreProvider,
      Provider<SharedAlbumSnapshotStore> sharedSnapshotStoreProvider,
      Provider<AlbumContributeTargetStore> contributeTargetStoreProvider,
      Provider<ContributorPermissionNoticeStore> contributorNoticeStoreProvider,
      Provider<OriginalRequestStore> originalRequestStoreProvider,
      Provider<SharedAlbumRepository> sharedAlbumRepositoryProvider,
      Provider<SharedAlbumUnseenStore> sharedUnseenStoreProvider,
      Provider<InAppMessageStore> messageStoreProvider,
      Provider<AlbumLifecycleEventBus> eventBusProvider,
      Provider<AlbumShareNotifyLocalStore> shareNotifyStoreProvider,
      Provider<EventAlbumAutoCollectMemberDefaults> eventAutoCollectMemberDefaultsProvider) {
    return new SharedAlbumLocalWipe_Factory(membershipStoreProvider, detailSnapshotStoreProvider, sharedSnapshotStoreProvider, contributeTargetStoreProvider, contributorNoticeStoreProvider, originalRequestStoreProvider, sharedAlbumRepositoryProvider, sharedUnseenStoreProvider, messageStoreProvider, eventBusProvider, shareNotifyStoreProvider, eventAutoCollectMemberDefaultsProvider);
  }

  /**
   * Public so code that already holds all twelve values can build a SharedAlbumLocalWipe without
   * providers. The method does nothing beyond the constructor call.
   */
  public static SharedAlbumLocalWipe newInstance(AlbumMembershipLocalStore membershipStore,
      AlbumDetailSnapshotStore detailSnapshotStore,
      SharedAlbumSnapshotStore sharedSnapshotStore,
      AlbumContributeTargetStore contributeTargetStore,
      ContributorPermissionNoticeStore contributorNoticeStore,
      OriginalRequestStore originalRequestStore, SharedAlbumRepository sharedAlbumRepository,
      SharedAlbumUnseenStore sharedUnseenStore, InAppMessageStore messageStore,
      AlbumLifecycleEventBus eventBus, AlbumShareNotifyLocalStore shareNotifyStore,
      EventAlbumAutoCollectMemberDefaults eventAutoCollectMemberDefaults) {
    // Arguments pass straight through in the declared order. A null from any provider reaches the
    // constructor unchanged, since no check is made here.
    return new SharedAlbumLocalWipe(membershipStore, detailSnapshotStore, sharedSnapshotStore, contributeTargetStore, contributorNoticeStore, originalRequestStore, sharedAlbumRepository, sharedUnseenStore, messageStore, eventBus, shareNotifyStore, eventAutoCollectMemberDefaults);
  }
}
