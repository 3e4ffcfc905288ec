/*
 * Assembles LibraryIndexWorker instances by pairing two values that exist only when WorkManager
 * starts a job, the Context and the WorkerParameters, with six injected collaborators held as
 * providers. create stores the providers, and get resolves each one in turn and hands all eight
 * values to newInstance, which calls the worker constructor in the same argument order. The class
 * doesn't implement Factory because its get needs those runtime arguments, and the assisted
 * factory implementation is what calls it.
 */
package com.sysatra.app.indexing;

import android.content.Context;

import androidx.work.WorkerParameters;

import com.sysatra.feature.common.LibraryAnalysisPreferences;
import com.sysatra.feature.common.LibraryScanProgressStore;
import com.sysatra.feature.common.PlaceCoverageStore;

import dagger.internal.Provider;

public final class LibraryIndexWorker_Factory {
  /**
   * Providers are kept rather than instances, so each worker build reads them afresh; whether that
   * yields shared or new objects depends on how each type is bound.
   */
  private final Provider<LibraryIndexService> indexServiceProvider;

  private final Provider<LibraryIndexScheduler> indexSchedulerProvider;

  private final Provider<UnconfirmedAssetBackfillCoordinator> unconfirmedBackfillCoordinatorProvider;

  private final Provider<PlaceCoverageStore> placeCoverageStoreProvider;

  private final Provider<LibraryScanProgressStore> scanProgressStoreProvider;

  private final Provider<LibraryAnalysisPreferences> analysisPreferencesProvider;

  /**
   * Private, so instances come only from create.
   */
  private LibraryIndexWorker_Factory(Provider<LibraryIndexService> indexServiceProvider,
      Provider<LibraryIndexScheduler> indexSchedulerProvider,
      Provider<UnconfirmedAssetBackfillCoordinator> unconfirmedBackfillCoordinatorProvider,
      Provider<PlaceCoverageStore> placeCoverageStoreProvider,
      Provider<LibraryScanProgressStore> scanProgressStoreProvider,
      Provider<LibraryAnalysisPreferences> analysisPreferencesProvider) {
    this.indexServiceProvider = indexServiceProvider;
    this.indexSchedulerProvider = indexSchedulerProvider;
    this.unconfirmedBackfillCoordinatorProvider = unconfirmedBackfillCoordinatorProvider;
    this.placeCoverageStoreProvider = placeCoverageStoreProvider;
    this.scanProgressStoreProvider = scanProgressStoreProvider;
    this.analysisPreferencesProvider = analysisPreferencesProvider;
  }

  /**
   * Resolves all six providers once per call, in field order, so a provider that throws stops the
   * build before the worker exists.
   */
  public LibraryIndexWorker get(Context context, WorkerParameters workerParams) {
    return newInstance(context, workerParams, indexServiceProvider.get(), indexSchedulerProvider.get(), unconfirmedBackfillCoordinatorProvider.get(), placeCoverageStoreProvider.get(), scanProgressStoreProvider.get(), analysisPreferencesProvider.get());
  }

  /**
   * Takes the providers in the same order as the constructor and newInstance, so adding a
   * dependency means updating all of them together.
   */
  public static LibraryIndexWorker_Factory create(Provider<LibraryIndexService> indexServiceProvider,
      Provider<LibraryIndexScheduler> indexSchedulerProvider,
      Provider<UnconfirmedAssetBackfillCoordinator> unconfirmedBackfillCoordinatorProvider,
      Provider<PlaceCoverageStore> placeCoverageStoreProvider,
      Provider<LibraryScanProgressStore> scanProgressStoreProvider,
      Provider<LibraryAnalysisPreferences> analysisPreferencesProvider) {
    return new LibraryIndexWorker_Factory(indexServiceProvider, indexSchedulerProvider, unconfirmedBackfillCoordinatorProvider, placeCoverageStoreProvider, scanProgressStoreProvider, analysisPreferencesProvider);
  }

  /**
   * Lets a worker be built from ready instances, bypassing the providers.
   */
  public static LibraryIndexWorker newInstance(Context context, WorkerParameters workerParams,
      LibraryIndexService indexService, LibraryIndexScheduler indexScheduler,
      UnconfirmedAssetBackfillCoordinator unconfirmedBackfillCoordinator,
      PlaceCoverageStore placeCoverageStore, LibraryScanProgressStore scanProgressStore,
      LibraryAnalysisPreferences analysisPreferences) {
    return new LibraryIndexWorker(context, workerParams, indexService, indexScheduler, unconfirmedBackfillCoordinator, placeCoverageStore, scanProgressStore, analysisPreferences);
  }
}
