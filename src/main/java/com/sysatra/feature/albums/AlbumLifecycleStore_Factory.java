/*
 * Produces AlbumLifecycleStore objects for Dagger from three dependencies: the membership local
 * store, the lifecycle batch store and the database. The providers are captured once in create and
 * resolved again on each get, then passed by position to newInstance, which forwards them to the
 * store constructor.
 */
package com.sysatra.feature.albums;

import com.sysatra.core.database.SysaTraDatabase;
import com.sysatra.core.datastore.AlbumMembershipLocalStore;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class AlbumLifecycleStore_Factory implements Factory<AlbumLifecycleStore> {
  private final Provider<AlbumMembershipLocalStore> membershipStoreProvider;

  private final Provider<AlbumLifecycleBatchStore> lifecycleBatchStoreProvider;

  private final Provider<SysaTraDatabase> databaseProvider;

  /**
   * Private, so instances come only from create.
   */
  private AlbumLifecycleStore_Factory(Provider<AlbumMembershipLocalStore> membershipStoreProvider,
      Provider<AlbumLifecycleBatchStore> lifecycleBatchStoreProvider,
      Provider<SysaTraDatabase> databaseProvider) {
    this.membershipStoreProvider = membershipStoreProvider;
    this.lifecycleBatchStoreProvider = lifecycleBatchStoreProvider;
    this.databaseProvider = databaseProvider;
  }

  @Override
  public AlbumLifecycleStore get() {
    // Each provider is asked again on every call, so whether two stores share a dependency depends
    // on the provider, not on this factory.
    return newInstance(membershipStoreProvider.get(), lifecycleBatchStoreProvider.get(), databaseProvider.get());
  }

  public static AlbumLifecycleStore_Factory create(
      Provider<AlbumMembershipLocalStore> membershipStoreProvider,
      Provider<AlbumLifecycleBatchStore> lifecycleBatchStoreProvider,
      Provider<SysaTraDatabase> databaseProvider) {
    return new AlbumLifecycleStore_Factory(membershipStoreProvider, lifecycleBatchStoreProvider, databaseProvider);
  }

  /**
   * Direct construction for callers that already hold the three dependencies, bypassing the
   * providers.
   */
  public static AlbumLifecycleStore newInstance(AlbumMembershipLocalStore membershipStore,
      AlbumLifecycleBatchStore lifecycleBatchStore, SysaTraDatabase database) {
    return new AlbumLifecycleStore(membershipStore, lifecycleBatchStore, database);
  }
}
