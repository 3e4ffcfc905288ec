/*
 * Builds SystemAlbumImportService instances for dependency injection by holding one provider per
 * constructor dependency and resolving all eight on each get call. create wraps the providers once
 * when the graph is wired, get pulls a current value from each provider and hands them to
 * newInstance, and newInstance is the one place that calls the service constructor. Providers are
 * stored instead of values, so every get sees whatever each provider yields at that moment.
 * Whether those values are shared or fresh depends on how the providers are bound.
 */
package com.sysatra.feature.albums;

import com.sysatra.core.database.SysaTraDatabase;
import com.sysatra.core.network.SysaTraRepository;
import com.sysatra.feature.shared.AlbumSyncService;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class SystemAlbumImportService_Factory implements Factory<SystemAlbumImportService> {
  private final Provider<SysaTraRepository> repositoryProvider;

  private final Provider<SystemAlbumBucketMediaIds> bucketMediaIdsProvider;

  private final Provider<AlbumLocalMetaStore> localMetaStoreProvider;

  private final Provider<SystemAlbumImportPendingStore> pendingStoreProvider;

  private final Provider<SystemAlbumChangeDetector> systemAlbumChangeDetectorProvider;

  private final Provider<AlbumCoverStore> coverStoreProvider;

  private final Provider<SysaTraDatabase> databaseProvider;

  private final Provider<AlbumSyncService> albumSyncServiceProvider;

  /**
   * Private so that instances come only through create; each provider is stored as given and is
   * not resolved until get runs.
   */
  private SystemAlbumImportService_Factory(Provider<SysaTraRepository> repositoryProvider,
      Provider<SystemAlbumBucketMediaIds> bucketMediaIdsProvider,
      Provider<AlbumLocalMetaStore> localMetaStoreProvider,
      Provider<SystemAlbumImportPendingStore> pendingStoreProvider,
      Provider<SystemAlbumChangeDetector> systemAlbumChangeDetectorProvider,
      Provider<AlbumCoverStore> coverStoreProvider, Provider<SysaTraDatabase> databaseProvider,
      Provider<AlbumSyncService> albumSyncServiceProvider) {
    this.repositoryProvider = repositoryProvider;
    this.bucketMediaIdsProvider = bucketMediaIdsProvider;
    this.localMetaStoreProvider = localMetaStoreProvider;
    this.pendingStoreProvider = pendingStoreProvider;
    this.systemAlbumChangeDetectorProvider = systemAlbumChangeDetectorProvider;
    this.coverStoreProvider = coverStoreProvider;
    this.databaseProvider = databaseProvider;
    this.albumSyncServiceProvider = albumSyncServiceProvider;
  }

  @Override
  public SystemAlbumImportService get() {
    // Java evaluates arguments left to right, so the repository provider is asked first and the
    // sync service provider last; the argument order must match newInstance's parameter order
    // exactly.
    return newInstance(repositoryProvider.get(), bucketMediaIdsProvider.get(), localMetaStoreProvider.get(), pendingStoreProvider.get(), systemAlbumChangeDetectorProvider.get(), coverStoreProvider.get(), databaseProvider.get(), albumSyncServiceProvider.get());
  }

  public static SystemAlbumImportService_Factory create(
      Provider<SysaTraRepository> repositoryProvider,
      Provider<SystemAlbumBucketMediaIds> bucketMediaIdsProvider,
      Provider<AlbumLocalMetaStore> localMetaStoreProvider,
      Provider<SystemAlbumImportPendingStore> pendingStoreProvider,
      Provider<SystemAlbumChangeDetector> systemAlbumChangeDetectorProvider,
      Provider<AlbumCoverStore> coverStoreProvider, Provider<SysaTraDatabase> databaseProvider,
      Provider<AlbumSyncService> albumSyncServiceProvider) {
    return new SystemAlbumImportService_Factory(repositoryProvider, bucketMediaIdsProvider, localMetaStoreProvider, pendingStoreProvider, systemAlbumChangeDetectorProvider, coverStoreProvider, databaseProvider, albumSyncServiceProvider);
  }

  /**
   * Direct construction path for a caller that already holds all eight dependencies; the argument
   * order mirrors the SystemAlbumImportService constructor.
   */
  public static SystemAlbumImportService newInstance(SysaTraRepository repository,
      SystemAlbumBucketMediaIds bucketMediaIds, AlbumLocalMetaStore localMetaStore,
      SystemAlbumImportPendingStore pendingStore, SystemAlbumChangeDetector systemAlbumChangeDetector,
      AlbumCoverStore coverStore, SysaTraDatabase database, AlbumSyncService albumSyncService) {
    return new SystemAlbumImportService(repository, bucketMediaIds, localMetaStore, pendingStore, systemAlbumChangeDetector, coverStore, database, albumSyncService);
  }
}
