/*
 * Creates ShareUploadPendingCounter from three album stores: the local membership store, the
 * contribute-target store and the detail snapshot store. create captures the providers, get
 * resolves all three on each call, and newInstance passes them to the constructor in that same
 * order. The membership and detail snapshot store types are also injected into PersonTagPublisher
 * through PersonTagPublisher_Factory.
 */
package com.sysatra.feature.shared;

import com.sysatra.core.datastore.AlbumContributeTargetStore;
import com.sysatra.core.datastore.AlbumDetailSnapshotStore;
import com.sysatra.core.datastore.AlbumMembershipLocalStore;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class ShareUploadPendingCounter_Factory implements Factory<ShareUploadPendingCounter> {
  private final Provider<AlbumMembershipLocalStore> membershipStoreProvider;

  private final Provider<AlbumContributeTargetStore> contributeTargetStoreProvider;

  private final Provider<AlbumDetailSnapshotStore> detailSnapshotStoreProvider;

  private ShareUploadPendingCounter_Factory(
      Provider<AlbumMembershipLocalStore> membershipStoreProvider,
      Provider<AlbumContributeTargetStore> contributeTargetStoreProvider,
      Provider<AlbumDetailSnapshotStore> detailSnapshotStoreProvider) {
    this.membershipStoreProvider = membershipStoreProvider;
    this.contributeTargetStoreProvider = contributeTargetStoreProvider;
    this.detailSnapshotStoreProvider = detailSnapshotStoreProvider;
  }

  @Override
  public ShareUploadPendingCounter get() {
    // The three providers are called left to right before construction, so if one of them throws,
    // no counter is built.
    return newInstance(membershipStoreProvider.get(), contributeTargetStoreProvider.get(), detailSnapshotStoreProvider.get());
  }

  public static ShareUploadPendingCounter_Factory create(
      Provider<AlbumMembershipLocalStore> membershipStoreProvider,
      Provider<AlbumContributeTargetStore> contributeTargetStoreProvider,
      Provider<AlbumDetailSnapshotStore> detailSnapshotStoreProvider) {
    return new ShareUploadPendingCounter_Factory(membershipStoreProvider, contributeTargetStoreProvider, detailSnapshotStoreProvider);
  }

  /**
   * Lets a caller build a counter directly from stores it already holds, bypassing the providers.
   */
  public static ShareUploadPendingCounter newInstance(
      AlbumMembershipLocalStore membershipStore, AlbumContributeTargetStore contributeTargetStore,
      AlbumDetailSnapshotStore detailSnapshotStore) {
    return new ShareUploadPendingCounter(membershipStore, contributeTargetStore, detailSnapshotStore);
  }
}
