/*
 * Builds ContentIdentityNamespaceMigration objects from three providers: the database, the album
 * membership store and the namespace store. get() resolves all three in that order and passes them
 * through newInstance to the constructor. The factory's constructor is private, so create()
 * supplies the factory. newInstance serves callers that already have the three objects.
 */
package com.sysatra.feature.shared;

import com.sysatra.core.database.SysaTraDatabase;
import com.sysatra.core.datastore.AlbumMembershipLocalStore;
import com.sysatra.core.datastore.ContentIdentityNamespaceStore;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class ContentIdentityNamespaceMigration_Factory implements Factory<ContentIdentityNamespaceMigration> {
  private final Provider<SysaTraDatabase> databaseProvider;

  private final Provider<AlbumMembershipLocalStore> membershipStoreProvider;

  private final Provider<ContentIdentityNamespaceStore> namespaceStoreProvider;

  private ContentIdentityNamespaceMigration_Factory(Provider<SysaTraDatabase> databaseProvider,
      Provider<AlbumMembershipLocalStore> membershipStoreProvider,
      Provider<ContentIdentityNamespaceStore> namespaceStoreProvider) {
    this.databaseProvider = databaseProvider;
    this.membershipStoreProvider = membershipStoreProvider;
    this.namespaceStoreProvider = namespaceStoreProvider;
  }

  @Override
  public ContentIdentityNamespaceMigration get() {
    // Nothing is cached, so every call creates a new migration and asks each provider again.
    // Because the sync service factory calls this provider eagerly, each new AlbumSyncService also
    // triggers this call.
    return newInstance(databaseProvider.get(), membershipStoreProvider.get(), namespaceStoreProvider.get());
  }

  public static ContentIdentityNamespaceMigration_Factory create(
      Provider<SysaTraDatabase> databaseProvider,
      Provider<AlbumMembershipLocalStore> membershipStoreProvider,
      Provider<ContentIdentityNamespaceStore> namespaceStoreProvider) {
    return new ContentIdentityNamespaceMigration_Factory(databaseProvider, membershipStoreProvider, namespaceStoreProvider);
  }

  public static ContentIdentityNamespaceMigration newInstance(SysaTraDatabase database,
      AlbumMembershipLocalStore membershipStore, ContentIdentityNamespaceStore namespaceStore) {
    return new ContentIdentityNamespaceMigration(database, membershipStore, namespaceStore);
  }
}
