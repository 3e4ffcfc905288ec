/*
 * Produces PlaceCoveragePublisher instances for Dagger from seven providers: the database, the
 * place-coverage store, the geocoding queue, the scan-progress store, the MediaStore repository,
 * the analysis preferences and the library index batch event bus. create stores the providers
 * unchanged. get resolves all seven in that order and passes them to newInstance, which calls the
 * publisher's constructor with the same argument order.
 */
package com.sysatra.feature.timeline;

import com.sysatra.core.database.SysaTraDatabase;
import com.sysatra.core.datastore.LibraryIndexBatchEventBus;
import com.sysatra.feature.common.LibraryAnalysisPreferences;
import com.sysatra.feature.common.LibraryScanProgressStore;
import com.sysatra.feature.common.PlaceCoverageStore;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class PlaceCoveragePublisher_Factory implements Factory<PlaceCoveragePublisher> {
  /**
   * The fields keep providers rather than resolved objects, so nothing is looked up until get is
   * called.
   */
  private final Provider<SysaTraDatabase> databaseProvider;

  private final Provider<PlaceCoverageStore> storeProvider;

  private final Provider<GeocodingQueue> geocodingQueueProvider;

  private final Provider<LibraryScanProgressStore> scanProgressStoreProvider;

  private final Provider<MediaStoreRepository> mediaStoreRepositoryProvider;

  private final Provider<LibraryAnalysisPreferences> analysisPreferencesProvider;

  private final Provider<LibraryIndexBatchEventBus> eventBusProvider;

  /**
   * Private, so create is the single entry point. Because all seven provider types differ, a
   * misordered argument fails to compile instead of silently wiring the wrong dependency.
   */
  private PlaceCoveragePublisher_Factory(Provider<SysaTraDatabase> databaseProvider,
      Provider<PlaceCoverageStore> storeProvider, Provider<GeocodingQueue> geocodingQueueProvider,
      Provider<LibraryScanProgressStore> scanProgressStoreProvider,
      Provider<MediaStoreRepository> mediaStoreRepositoryProvider,
      Provider<LibraryAnalysisPreferences> analysisPreferencesProvider,
      Provider<LibraryIndexBatchEventBus> eventBusProvider) {
    this.databaseProvider = databaseProvider;
    this.storeProvider = storeProvider;
    this.geocodingQueueProvider = geocodingQueueProvider;
    this.scanProgressStoreProvider = scanProgressStoreProvider;
    this.mediaStoreRepositoryProvider = mediaStoreRepositoryProvider;
    this.analysisPreferencesProvider = analysisPreferencesProvider;
    this.eventBusProvider = eventBusProvider;
  }

  /**
   * Each call resolves the seven providers left to right, with the event bus last, and builds a
   * new publisher. If any provider throws, later providers are not resolved and no publisher is
   * created.
   */
  @Override
  public PlaceCoveragePublisher get() {
    return newInstance(databaseProvider.get(), storeProvider.get(), geocodingQueueProvider.get(), scanProgressStoreProvider.get(), mediaStoreRepositoryProvider.get(), analysisPreferencesProvider.get(), eventBusProvider.get());
  }

  public static PlaceCoveragePublisher_Factory create(Provider<SysaTraDatabase> databaseProvider,
      Provider<PlaceCoverageStore> storeProvider,
      Provider<GeocodingQueue> geocodingQueueProvider,
      Provider<LibraryScanProgressStore> scanProgressStoreProvider,
      Provider<MediaStoreRepository> mediaStoreRepositoryProvider,
      Provider<LibraryAnalysisPreferences> analysisPreferencesProvider,
      Provider<LibraryIndexBatchEventBus> eventBusProvider) {
    return new PlaceCoveragePublisher_Factory(databaseProvider, storeProvider, geocodingQueueProvider, scanProgressStoreProvider, mediaStoreRepositoryProvider, analysisPreferencesProvider, eventBusProvider);
  }

  /**
   * Takes already-resolved dependencies, so get and any caller holding those objects use the same
   * constructor call. Its parameters mirror the publisher constructor one to one.
   */
  public static PlaceCoveragePublisher newInstance(SysaTraDatabase database,
      PlaceCoverageStore store, GeocodingQueue geocodingQueue,
      LibraryScanProgressStore scanProgressStore, MediaStoreRepository mediaStoreRepository,
      LibraryAnalysisPreferences analysisPreferences, LibraryIndexBatchEventBus eventBus) {
    return new PlaceCoveragePublisher(database, store, geocodingQueue, scanProgressStore, mediaStoreRepository, analysisPreferences, eventBus);
  }
}
