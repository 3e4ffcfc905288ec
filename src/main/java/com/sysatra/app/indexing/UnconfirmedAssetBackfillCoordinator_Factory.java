/*
 * Produces UnconfirmedAssetBackfillCoordinator objects for Dagger from eight dependency providers,
 * among them two event buses, the index scheduler, the media store repository and the database.
 * The factory holds only those providers: create wraps them, get() resolves each one and forwards
 * the values to newInstance, and newInstance runs the coordinator constructor. Nothing is resolved
 * before get(), so building the factory has no effect on the dependencies.
 */
package com.sysatra.app.indexing;

import com.sysatra.core.database.SysaTraDatabase;
import com.sysatra.core.datastore.LibraryIndexBatchEventBus;
import com.sysatra.core.datastore.UnconfirmedAssetsNeedIndexingEventBus;
import com.sysatra.feature.common.LibraryScanProgressStore;
import com.sysatra.feature.shared.AlbumSyncService;
import com.sysatra.feature.shared.ManualAlbumEnrollContinuation;
import com.sysatra.feature.timeline.MediaStoreRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class UnconfirmedAssetBackfillCoordinator_Factory implements Factory<UnconfirmedAssetBackfillCoordinator> {
  /**
   * The two bus providers differ in type: UnconfirmedAssetsNeedIndexingEventBus comes first and
   * LibraryIndexBatchEventBus sixth. Because the constructor takes them in those positions,
   * swapping them fails to compile rather than wiring the wrong bus.
   */
  private final Provider<UnconfirmedAssetsNeedIndexingEventBus> eventBusProvider;

  private final Provider<LibraryIndexScheduler> indexSchedulerProvider;

  private final Provider<MediaStoreRepository> mediaStoreRepositoryProvider;

  private final Provider<SysaTraDatabase> databaseProvider;

  private final Provider<LibraryScanProgressStore> scanProgressStoreProvider;

  private final Provider<LibraryIndexBatchEventBus> indexBatchEventBusProvider;

  private final Provider<ManualAlbumEnrollContinuation> manualEnrollContinuationProvider;

  private final Provider<AlbumSyncService> albumSyncServiceProvider;

  /**
   * Stores the eight providers as given and resolves none of them. Instances are obtained only
   * through create.
   */
  private UnconfirmedAssetBackfillCoordinator_Factory(
      Provider<UnconfirmedAssetsNeedIndexingEventBus> eventBusProvider,
      Provider<LibraryIndexScheduler> indexSchedulerProvider,
      Provider<MediaStoreRepository> mediaStoreRepositoryProvider,
      Provider<SysaTraDatabase> databaseProvider,
      Provider<LibraryScanProgressStore> scanProgressStoreProvider,
      Provider<LibraryIndexBatchEventBus> indexBatchEventBusProvider,
      Provider<ManualAlbumEnrollContinuation> manualEnrollContinuationProvider,
      Provider<AlbumSyncService> albumSyncServiceProvider) {
    this.eventBusProvider = eventBusProvider;
    this.indexSchedulerProvider = indexSchedulerProvider;
    this.mediaStoreRepositoryProvider = mediaStoreRepositoryProvider;
    this.databaseProvider = databaseProvider;
    this.scanProgressStoreProvider = scanProgressStoreProvider;
    this.indexBatchEventBusProvider = indexBatchEventBusProvider;
    this.manualEnrollContinuationProvider = manualEnrollContinuationProvider;
    this.albumSyncServiceProvider = albumSyncServiceProvider;
  }

  /**
   * Calls each provider's get() once per invocation, in parameter order from the indexing event
   * bus to the album sync service. If a provider throws, construction stops before any later
   * dependency is fetched, and no coordinator is returned.
   */
  @Override
  public UnconfirmedAssetBackfillCoordinator get() {
    return newInstance(eventBusProvider.get(), indexSchedulerProvider.get(), mediaStoreRepositoryProvider.get(), databaseProvider.get(), scanProgressStoreProvider.get(), indexBatchEventBusProvider.get(), manualEnrollContinuationProvider.get(), albumSyncServiceProvider.get());
  }

  public static UnconfirmedAssetBackfillCoordinator_Factory create(
      Provider<UnconfirmedAssetsNeedIndexingEventBus> eventBusProvider,
      Provider<LibraryIndexScheduler> indexSchedulerProvider,
      Provider<MediaStoreRepository> mediaStoreRepositoryProvider,
      Provider<SysaTraDatabase> databaseProvider,
      Provider<LibraryScanProgressStore> scanProgressStoreProvider,
      Provider<LibraryIndexBatchEventBus> indexBatchEventBusProvider,
      Provider<ManualAlbumEnrollContinuation> manualEnrollContinuationProvider,
      Provider<AlbumSyncService> albumSyncServiceProvider) {
    return new UnconfirmedAssetBackfillCoordinator_Factory(eventBusProvider, indexSchedulerProvider, mediaStoreRepositoryProvider, databaseProvider, scanProgressStoreProvider, indexBatchEventBusProvider, manualEnrollContinuationProvider, albumSyncServiceProvider);
  }

  /**
   * Takes resolved dependencies in the exact constructor order and performs no checks of its own.
   * Any null passed here therefore reaches the coordinator constructor unchanged.
   */
  public static UnconfirmedAssetBackfillCoordinator newInstance(
      UnconfirmedAssetsNeedIndexingEventBus eventBus, LibraryIndexScheduler indexScheduler,
      MediaStoreRepository mediaStoreRepository, SysaTraDatabase database,
      LibraryScanProgressStore scanProgressStore, LibraryIndexBatchEventBus indexBatchEventBus,
      ManualAlbumEnrollContinuation manualEnrollContinuation, AlbumSyncService albumSyncService) {
    return new UnconfirmedAssetBackfillCoordinator(eventBus, indexScheduler, mediaStoreRepository, database, scanProgressStore, indexBatchEventBus, manualEnrollContinuation, albumSyncService);
  }
}
