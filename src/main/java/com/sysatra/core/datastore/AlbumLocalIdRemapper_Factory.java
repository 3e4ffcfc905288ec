/*
 * Dagger factory that builds AlbumLocalIdRemapper from four stores, each behind its own provider:
 * membership, detail snapshot, pending create and share notify. Each of those stores has its own
 * factory built from a Context.
 */
package com.sysatra.core.datastore;

import dagger.internal.Factory;
import dagger.internal.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast"
})
public final class AlbumLocalIdRemapper_Factory implements Factory<AlbumLocalIdRemapper> {
  // Providers are stored rather than resolved values, so each get asks all four again.
  private final Provider<AlbumMembershipLocalStore> membershipStoreProvider;

  private final Provider<AlbumDetailSnapshotStore> detailSnapshotStoreProvider;

  private final Provider<AlbumPendingCreateStore> pendingCreateStoreProvider;

  private final Provider<AlbumShareNotifyLocalStore> shareNotifyStoreProvider;

  private AlbumLocalIdRemapper_Factory(
      Provider<AlbumMembershipLocalStore> membershipStoreProvider,
      Provider<AlbumDetailSnapshotStore> detailSnapshotStoreProvider,
      Provider<AlbumPendingCreateStore> pendingCreateStoreProvider,
      Provider<AlbumShareNotifyLocalStore> shareNotifyStoreProvider) {
    this.membershipStoreProvider = membershipStoreProvider;
    this.detailSnapshotStoreProvider = detailSnapshotStoreProvider;
    this.pendingCreateStoreProvider = pendingCreateStoreProvider;
    this.shareNotifyStoreProvider = shareNotifyStoreProvider;
  }

  @Override
  public AlbumLocalIdRemapper get() {
    // Providers are resolved left to right in constructor order and a new remapper is built on
    // each call; the four parameter types are distinct, so swapped arguments fail to compile
    // instead of mixing stores.
    return newInstance(membershipStoreProvider.get(), detailSnapshotStoreProvider.get(), pendingCreateStoreProvider.get(), shareNotifyStoreProvider.get());
  }

  // Only captures the providers; none is resolved until get runs, so building the factory does not
  // create any store.
  public static AlbumLocalIdRemapper_Factory create(
      Provider<AlbumMembershipLocalStore> membershipStoreProvider,
      Provider<AlbumDetailSnapshotStore> detailSnapshotStoreProvider,
      Provider<AlbumPendingCreateStore> pendingCreateStoreProvider,
      Provider<AlbumShareNotifyLocalStore> shareNotifyStoreProvider) {
    // The private constructor takes the providers in the same order as create, and the fields keep
    // them for the life of the factory.
    return new AlbumLocalIdRemapper_Factory(membershipStoreProvider, detailSnapshotStoreProvider, pendingCreateStoreProvider, shareNotifyStoreProvider);
  }

  public static AlbumLocalIdRemapper newInstance(AlbumMembershipLocalStore membershipStore,
      AlbumDetailSnapshotStore detailSnapshotStore, AlbumPendingCreateStore pendingCreateStore,
      AlbumShareNotifyLocalStore shareNotifyStore) {
    return new AlbumLocalIdRemapper(membershipStore, detailSnapshotStore, pendingCreateStore, shareNotifyStore);
  }
}
