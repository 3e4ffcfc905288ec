/*
 * Constructs AlbumHidePhotosAndDeleteService for Dagger from five collaborators: the local
 * membership store, a local album deletion helper, the album sync service, the database and the
 * rolling album id store. create() captures one provider for each in final fields. Every get()
 * resolves them in that order and hands the results to newInstance(), producing a new service on
 * each call.
 */
package com.sysatra.feature.albums;

import com.sysatra.core.database.SysaTraDatabase;
import com.sysatra.core.datastore.AlbumMembershipLocalStore;
import com.sysatra.core.datastore.RollingAlbumIdStore;
import com.sysatra.feature.shared.AlbumSyncService;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class AlbumHidePhotosAndDeleteService_Factory implements Factory<AlbumHidePhotosAndDeleteService> {
  private final Provider<AlbumMembershipLocalStore> membershipStoreProvider;

  private final Provider<AlbumLocalAlbumDeletion> localAlbumDeletionProvider;

  private final Provider<AlbumSyncService> albumSyncServiceProvider;

  private final Provider<SysaTraDatabase> databaseProvider;

  private final Provider<RollingAlbumIdStore> rollingAlbumIdStoreProvider;

  /**
   * Private so that the factory is only created through create(), which keeps the provider wiring
   * in one place.
   */
  private AlbumHidePhotosAndDeleteService_Factory(
      Provider<AlbumMembershipLocalStore> membershipStoreProvider,
      Provider<AlbumLocalAlbumDeletion> localAlbumDeletionProvider,
      Provider<AlbumSyncService> albumSyncServiceProvider,
      Provider<SysaTraDatabase> databaseProvider,
      Provider<RollingAlbumIdStore> rollingAlbumIdStoreProvider) {
    this.membershipStoreProvider = membershipStoreProvider;
    this.localAlbumDeletionProvider = localAlbumDeletionProvider;
    this.albumSyncServiceProvider = albumSyncServiceProvider;
    this.databaseProvider = databaseProvider;
    this.rollingAlbumIdStoreProvider = rollingAlbumIdStoreProvider;
  }

  @Override
  public AlbumHidePhotosAndDeleteService get() {
    // Resolution follows parameter order, so the membership store is obtained first and the
    // rolling album id store last. An exception from any provider aborts the call.
    return newInstance(membershipStoreProvider.get(), localAlbumDeletionProvider.get(), albumSyncServiceProvider.get(), databaseProvider.get(), rollingAlbumIdStoreProvider.get());
  }

  public static AlbumHidePhotosAndDeleteService_Factory create(
      Provider<AlbumMembershipLocalStore> membershipStoreProvider,
      Provider<AlbumLocalAlbumDeletion> localAlbumDeletionProvider,
      Provider<AlbumSyncService> albumSyncServiceProvider,
      Provider<SysaTraDatabase> databaseProvider,
      Provider<RollingAlbumIdStore> rollingAlbumIdStoreProvider) {
    return new AlbumHidePhotosAndDeleteService_Factory(membershipStoreProvider, localAlbumDeletionProvider, albumSyncServiceProvider, databaseProvider, rollingAlbumIdStoreProvider);
  }

  /**
   * Builds the service from ready instances without touching the providers, matching the
   * constructor's argument order exactly.
   */
  public static AlbumHidePhotosAndDeleteService newInstance(
      AlbumMembershipLocalStore membershipStore, AlbumLocalAlbumDeletion localAlbumDeletion,
      AlbumSyncService albumSyncService, SysaTraDatabase database,
      RollingAlbumIdStore rollingAlbumIdStore) {
    return new AlbumHidePhotosAndDeleteService(membershipStore, localAlbumDeletion, albumSyncService, database, rollingAlbumIdStore);
  }
}
