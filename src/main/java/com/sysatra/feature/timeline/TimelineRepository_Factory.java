/*
 * Assembles TimelineRepository from fourteen providers. They cover media store access, scan
 * progress, printing badges and marks, profile preferences, photo permission, album lifecycle and
 * derived snapshots, person cluster sharing, auth tokens, chip count metadata, content identity,
 * album membership and the database. The factory follows the same three steps as the other
 * factories in this package: create captures the providers once, get pulls one value from each,
 * and newInstance forwards those values to the TimelineRepository constructor. No state is kept
 * between calls beyond the captured providers, so each get yields a separate repository.
 */
package com.sysatra.feature.timeline;

import com.sysatra.core.database.SysaTraDatabase;
import com.sysatra.core.database.PrintMarkService;
import com.sysatra.core.datastore.AlbumMembershipLocalStore;
import com.sysatra.core.datastore.AuthTokenStore;
import com.sysatra.core.datastore.PersonClusterShareStore;
import com.sysatra.core.datastore.ProfilePreferencesStore;
import com.sysatra.feature.albums.AlbumLifecycleBatchStore;
import com.sysatra.feature.albums.AlbumsDerivedSnapshotStore;
import com.sysatra.feature.common.LibraryScanProgressStore;
import com.sysatra.feature.common.PhotoLibraryPermissionManager;
import com.sysatra.feature.common.PrintingBadgeStore;
import com.sysatra.feature.shared.ContentIdentityPreparer;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class TimelineRepository_Factory implements Factory<TimelineRepository> {
  /**
   * MediaStoreRepository lives in this package, so it needs no import; it fills the first
   * constructor slot.
   */
  private final Provider<MediaStoreRepository> mediaStoreRepositoryProvider;

  private final Provider<LibraryScanProgressStore> scanProgressStoreProvider;

  private final Provider<PrintingBadgeStore> printingBadgeStoreProvider;

  private final Provider<PrintMarkService> printMarkServiceProvider;

  private final Provider<ProfilePreferencesStore> profilePreferencesProvider;

  private final Provider<PhotoLibraryPermissionManager> permissionManagerProvider;

  private final Provider<AlbumLifecycleBatchStore> albumLifecycleBatchStoreProvider;

  private final Provider<AlbumsDerivedSnapshotStore> derivedSnapshotStoreProvider;

  private final Provider<PersonClusterShareStore> shareStoreProvider;

  private final Provider<AuthTokenStore> tokenStoreProvider;

  /**
   * TimelineChipCountsMetaStore is another type from this package, and its constructor needs only
   * a Context.
   */
  private final Provider<TimelineChipCountsMetaStore> chipCountsStoreProvider;

  private final Provider<ContentIdentityPreparer> identityPreparerProvider;

  private final Provider<AlbumMembershipLocalStore> albumMembershipStoreProvider;

  private final Provider<SysaTraDatabase> databaseProvider;

  /**
   * Only create reaches this constructor. The fourteen providers become final fields, so one
   * factory always draws from the same providers for its whole lifetime.
   */
  private TimelineRepository_Factory(Provider<MediaStoreRepository> mediaStoreRepositoryProvider,
      Provider<LibraryScanProgressStore> scanProgressStoreProvider,
      Provider<PrintingBadgeStore> printingBadgeStoreProvider,
      Provider<PrintMarkService> printMarkServiceProvider,
      Provider<ProfilePreferencesStore> profilePreferencesProvider,
      Provider<PhotoLibraryPermissionManager> permissionManagerProvider,
      Provider<AlbumLifecycleBatchStore> albumLifecycleBatchStoreProvider,
      Provider<AlbumsDerivedSnapshotStore> derivedSnapshotStoreProvider,
      Provider<PersonClusterShareStore> shareStoreProvider,
      Provider<AuthTokenStore> tokenStoreProvider,
      Provider<TimelineChipCountsMetaStore> chipCountsStoreProvider,
      Provider<ContentIdentityPreparer> identityPreparerProvider,
      Provider<AlbumMembershipLocalStore> albumMembershipStoreProvider,
      Provider<SysaTraDatabase> databaseProvider) {
    this.mediaStoreRepositoryProvider = mediaStoreRepositoryProvider;
    this.scanProgressStoreProvider = scanProgressStoreProvider;
    this.printingBadgeStoreProvider = printingBadgeStoreProvider;
    this.printMarkServiceProvider = printMarkServiceProvider;
    this.profilePreferencesProvider = profilePreferencesProvider;
    this.permissionManagerProvider = permissionManagerProvider;
    this.albumLifecycleBatchStoreProvider = albumLifecycleBatchStoreProvider;
    this.derivedSnapshotStoreProvider = derivedSnapshotStoreProvider;
    this.shareStoreProvider = shareStoreProvider;
    this.tokenStoreProvider = tokenStoreProvider;
    this.chipCountsStoreProvider = chipCountsStoreProvider;
    this.identityPreparerProvider = identityPreparerProvider;
    this.albumMembershipStoreProvider = albumMembershipStoreProvider;
    this.databaseProvider = databaseProvider;
  }

  @Override
  public TimelineRepository get() {
    // The fourteen provider lookups run left to right on every call, in the exact order of the
    // TimelineRepository constructor parameters. For example, the scan progress store is resolved
    // second and lands in the second constructor slot. If one lookup throws, the lookups after it
    // do not run and no repository is created.
    return newInstance(mediaStoreRepositoryProvider.get(), scanProgressStoreProvider.get(), printingBadgeStoreProvider.get(), printMarkServiceProvider.get(), profilePreferencesProvider.get(), permissionManagerProvider.get(), albumLifecycleBatchStoreProvider.get(), derivedSnapshotStoreProvider.get(), shareStoreProvider.get(), tokenStoreProvider.get(), chipCountsStoreProvider.get(), identityPreparerProvider.get(), albumMembershipStoreProvider.get(), databaseProvider.get());
  }

  /**
   * Static entry point for obtaining the factory. It performs no lookups, so none of the fourteen
   * dependencies is requested until get is called.
   */
  public static TimelineRepository_Factory create(
      Provider<MediaStoreRepository> mediaStoreRepositoryProvider,
      Provider<LibraryScanProgressStore> scanProgressStoreProvider,
      Provider<PrintingBadgeStore> printingBadgeStoreProvider,
      Provider<PrintMarkService> printMarkServiceProvider,
      Provider<ProfilePreferencesStore> profilePreferencesProvider,
      Provider<PhotoLibraryPermissionManager> permissionManagerProvider,
      Provider<AlbumLifecycleBatchStore> albumLifecycleBatchStoreProvider,
      Provider<AlbumsDerivedSnapshotStore> derivedSnapshotStoreProvider,
      Provider<PersonClusterShareStore> shareStoreProvider,
      Provider<AuthTokenStore> tokenStoreProvider,
      Provider<TimelineChipCountsMetaStore> chipCountsStoreProvider,
      Provider<ContentIdentityPreparer> identityPreparerProvider,
      Provider<AlbumMembershipLocalStore> albumMembershipStoreProvider,
      Provider<SysaTraDatabase> databaseProvider) {
    return new TimelineRepository_Factory(mediaStoreRepositoryProvider, scanProgressStoreProvider, printingBadgeStoreProvider, printMarkServiceProvider, profilePreferencesProvider, permissionManagerProvider, albumLifecycleBatchStoreProvider, derivedSnapshotStoreProvider, shareStoreProvider, tokenStoreProvider, chipCountsStoreProvider, identityPreparerProvider, albumMembershipStoreProvider, databaseProvider);
  }

  /**
   * Builds the repository from ready dependencies without touching any provider, which lets a
   * caller or test supply the fourteen values directly. Its argument order must stay aligned with
   * get and with the TimelineRepository constructor.
   */
  public static TimelineRepository newInstance(MediaStoreRepository mediaStoreRepository,
      LibraryScanProgressStore scanProgressStore, PrintingBadgeStore printingBadgeStore,
      PrintMarkService printMarkService, ProfilePreferencesStore profilePreferencesStore,
      PhotoLibraryPermissionManager permissionManager,
      AlbumLifecycleBatchStore albumLifecycleBatchStore,
      AlbumsDerivedSnapshotStore derivedSnapshotStore, PersonClusterShareStore shareStore,
      AuthTokenStore tokenStore, TimelineChipCountsMetaStore chipCountsStore,
      ContentIdentityPreparer identityPreparer, AlbumMembershipLocalStore albumMembershipStore,
      SysaTraDatabase db) {
    // Values pass straight through, and nulls are not rejected here; how a null is handled is left
    // to TimelineRepository.
    return new TimelineRepository(mediaStoreRepository, scanProgressStore, printingBadgeStore, printMarkService, profilePreferencesStore, permissionManager, albumLifecycleBatchStore, derivedSnapshotStore, shareStore, tokenStore, chipCountsStore, identityPreparer, albumMembershipStore, db);
  }
}
