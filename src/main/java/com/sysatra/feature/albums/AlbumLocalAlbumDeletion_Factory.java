/*
 * Assembles AlbumLocalAlbumDeletion for Dagger from six album stores: pending create, pending
 * delete, detail snapshot, membership, local metadata and lifecycle batch. create captures one
 * provider per store without calling any of them. get resolves all six in that fixed order on each
 * call and feeds them to newInstance, which passes them unchanged to the deletion constructor. The
 * factory holds no state beyond the providers, and every get yields a separate deletion object.
 */
package com.sysatra.feature.albums;

import com.sysatra.core.datastore.AlbumDetailSnapshotStore;
import com.sysatra.core.datastore.AlbumMembershipLocalStore;
import com.sysatra.core.datastore.AlbumPendingCreateStore;
import com.sysatra.core.datastore.AlbumPendingDeleteStore;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class AlbumLocalAlbumDeletion_Factory implements Factory<AlbumLocalAlbumDeletion> {
  private final Provider<AlbumPendingCreateStore> pendingCreateStoreProvider;

  private final Provider<AlbumPendingDeleteStore> pendingDeleteStoreProvider;

  private final Provider<AlbumDetailSnapshotStore> detailSnapshotStoreProvider;

  private final Provider<AlbumMembershipLocalStore> membershipStoreProvider;

  private final Provider<AlbumLocalMetaStore> localMetaStoreProvider;

  private final Provider<AlbumLifecycleBatchStore> lifecycleBatchStoreProvider;

  /**
   * The parameter order here matches create and newInstance; all six types differ, so a reordering
   * that mismatches a type fails to compile rather than wiring a store into the wrong constructor
   * slot.
   */
  private AlbumLocalAlbumDeletion_Factory(
      Provider<AlbumPendingCreateStore> pendingCreateStoreProvider,
      Provider<AlbumPendingDeleteStore> pendingDeleteStoreProvider,
      Provider<AlbumDetailSnapshotStore> detailSnapshotStoreProvider,
      Provider<AlbumMembershipLocalStore> membershipStoreProvider,
      Provider<AlbumLocalMetaStore> localMetaStoreProvider,
      Provider<AlbumLifecycleBatchStore> lifecycleBatchStoreProvider) {
    this.pendingCreateStoreProvider = pendingCreateStoreProvider;
    this.pendingDeleteStoreProvider = pendingDeleteStoreProvider;
    this.detailSnapshotStoreProvider = detailSnapshotStoreProvider;
    this.membershipStoreProvider = membershipStoreProvider;
    this.localMetaStoreProvider = localMetaStoreProvider;
    this.lifecycleBatchStoreProvider = lifecycleBatchStoreProvider;
  }

  @Override
  public AlbumLocalAlbumDeletion get() {
    // If any of the six providers throws, the ones before it have already run, the exception
    // propagates and no deletion object is returned.
    return newInstance(pendingCreateStoreProvider.get(), pendingDeleteStoreProvider.get(), detailSnapshotStoreProvider.get(), membershipStoreProvider.get(), localMetaStoreProvider.get(), lifecycleBatchStoreProvider.get());
  }

  public static AlbumLocalAlbumDeletion_Factory create(
      Provider<AlbumPendingCreateStore> pendingCreateStoreProvider,
      Provider<AlbumPendingDeleteStore> pendingDeleteStoreProvider,
      Provider<AlbumDetailSnapshotStore> detailSnapshotStoreProvider,
      Provider<AlbumMembershipLocalStore> membershipStoreProvider,
      Provider<AlbumLocalMetaStore> localMetaStoreProvider,
      Provider<AlbumLifecycleBatchStore> lifecycleBatchStoreProvider) {
    return new AlbumLocalAlbumDeletion_Factory(pendingCreateStoreProvider, pendingDeleteStoreProvider, detailSnapshotStoreProvider, membershipStoreProvider, localMetaStoreProvider, lifecycleBatchStoreProvider);
  }

  /**
   * Builds the deletion object from stores the caller has already resolved, passing them to the
   * constructor in the order received.
   */
  public static AlbumLocalAlbumDeletion newInstance(AlbumPendingCreateStore pendingCreateStore,
      AlbumPendingDeleteStore pendingDeleteStore, AlbumDetailSnapshotStore detailSnapshotStore,
      AlbumMembershipLocalStore membershipStore, AlbumLocalMetaStore localMetaStore,
      AlbumLifecycleBatchStore lifecycleBatchStore) {
    return new AlbumLocalAlbumDeletion(pendingCreateStore, pendingDeleteStore, detailSnapshotStore, membershipStore, localMetaStore, lifecycleBatchStore);
  }
}
