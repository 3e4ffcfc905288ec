/*
 * Wires AlbumsDerivedSnapshotStore for Dagger from eight dependencies: album lifecycle store,
 * shared album unseen store, cover store, membership store, local metadata store, the database,
 * the library index batch event bus and the auth token store. create records one provider per
 * dependency without resolving any, so building the factory touches none of them. On each get, all
 * eight providers are resolved in the order listed and handed to newInstance, which forwards them
 * by position to the snapshot store constructor.
 */
package com.sysatra.feature.albums;

import com.sysatra.core.database.SysaTraDatabase;
import com.sysatra.core.datastore.AlbumMembershipLocalStore;
import com.sysatra.core.datastore.AuthTokenStore;
import com.sysatra.core.datastore.LibraryIndexBatchEventBus;
import com.sysatra.feature.shared.SharedAlbumUnseenStore;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class AlbumsDerivedSnapshotStore_Factory implements Factory<AlbumsDerivedSnapshotStore> {
  /**
   * AlbumLifecycleStore's own factory in this package also takes membership store, lifecycle batch
   * store and database providers, so the lifecycle store and the snapshot store draw on
   * overlapping dependencies.
   */
  private final Provider<AlbumLifecycleStore> lifecycleStoreProvider;

  private final Provider<SharedAlbumUnseenStore> sharedUnseenStoreProvider;

  private final Provider<AlbumCoverStore> coverStoreProvider;

  private final Provider<AlbumMembershipLocalStore> membershipStoreProvider;

  private final Provider<AlbumLocalMetaStore> localMetaStoreProvider;

  private final Provider<SysaTraDatabase> databaseProvider;

  private final Provider<LibraryIndexBatchEventBus> batchEventBusProvider;

  private final Provider<AuthTokenStore> authTokenStoreProvider;

  private AlbumsDerivedSnapshotStore_Factory(Provider<AlbumLifecycleStore> lifecycleStoreProvider,
      Provider<SharedAlbumUnseenStore> sharedUnseenStoreProvider,
      Provider<AlbumCoverStore> coverStoreProvider,
      Provider<AlbumMembershipLocalStore> membershipStoreProvider,
      Provider<AlbumLocalMetaStore> localMetaStoreProvider,
      Provider<SysaTraDatabase> databaseProvider, Provider<LibraryIndexBatchEventBus> batchEventBusProvider,
      Provider<AuthTokenStore> authTokenStoreProvider) {
    this.lifecycleStoreProvider = lifecycleStoreProvider;
    this.sharedUnseenStoreProvider = sharedUnseenStoreProvider;
    this.coverStoreProvider = coverStoreProvider;
    this.membershipStoreProvider = membershipStoreProvider;
    this.localMetaStoreProvider = localMetaStoreProvider;
    this.databaseProvider = databaseProvider;
    this.batchEventBusProvider = batchEventBusProvider;
    this.authTokenStoreProvider = authTokenStoreProvider;
  }

  @Override
  public AlbumsDerivedSnapshotStore get() {
    // Resolution order is fixed: lifecycle, unseen, cover, membership, local metadata, database,
    // event bus, auth token. If one provider throws, those before it have already run and no store
    // is returned.
    return newInstance(lifecycleStoreProvider.get(), sharedUnseenStoreProvider.get(), coverStoreProvider.get(), membershipStoreProvider.get(), localMetaStoreProvider.get(), databaseProvider.get(), batchEventBusProvider.get(), authTokenStoreProvider.get());
  }

  public static AlbumsDerivedSnapshotStore_Factory create(
      Provider<AlbumLifecycleStore> lifecycleStoreProvider,
      Provider<SharedAlbumUnseenStore> sharedUnseenStoreProvider,
      Provider<AlbumCoverStore> coverStoreProvider,
      Provider<AlbumMembershipLocalStore> membershipStoreProvider,
      Provider<AlbumLocalMetaStore> localMetaStoreProvider,
      Provider<SysaTraDatabase> databaseProvider, Provider<LibraryIndexBatchEventBus> batchEventBusProvider,
      Provider<AuthTokenStore> authTokenStoreProvider) {
    return new AlbumsDerivedSnapshotStore_Factory(lifecycleStoreProvider, sharedUnseenStoreProvider, coverStoreProvider, membershipStoreProvider, localMetaStoreProvider, databaseProvider, batchEventBusProvider, authTokenStoreProvider);
  }

  public static AlbumsDerivedSnapshotStore newInstance(AlbumLifecycleStore lifecycleStore,
      SharedAlbumUnseenStore sharedUnseenStore, AlbumCoverStore coverStore,
      AlbumMembershipLocalStore membershipStore, AlbumLocalMetaStore localMetaStore,
      SysaTraDatabase database, LibraryIndexBatchEventBus batchEventBus,
      AuthTokenStore authTokenStore) {
    return new AlbumsDerivedSnapshotStore(lifecycleStore, sharedUnseenStore, coverStore, membershipStore, localMetaStore, database, batchEventBus, authTokenStore);
  }
}
