/*
 * Creates LibraryIndexPriorityWorker instances by joining two call-time values, the application
 * Context and the WorkerParameters, with five injected dependencies, among them
 * LibraryIndexService and LibraryIndexScheduler. It has no no-argument get(), so it does not
 * implement Dagger's Factory. Instead, the assisted factory implementation in this package calls
 * get(appContext, workerParams). create stores the providers, and newInstance calls the worker's
 * constructor.
 */
package com.sysatra.app.indexing;

import android.content.Context;

import androidx.work.WorkerParameters;

import com.sysatra.feature.common.LibraryAnalysisPreferences;
import com.sysatra.feature.common.LibraryScanProgressStore;
import com.sysatra.feature.common.PlaceCoverageStore;

import dagger.internal.Provider;

public final class LibraryIndexPriorityWorker_Factory {
  private final Provider<LibraryIndexService> indexServiceProvider;

  private final Provider<PlaceCoverageStore> placeCoverageStoreProvider;

  private final Provider<LibraryScanProgressStore> scanProgressStoreProvider;

  private final Provider<LibraryAnalysisPreferences> analysisPreferencesProvider;

  private final Provider<LibraryIndexScheduler> indexSchedulerProvider;

  /**
   * Private, with create as its only caller. The five providers stay unresolved until a worker is
   * requested.
   */
  private LibraryIndexPriorityWorker_Factory(Provider<LibraryIndexService> indexServiceProvider,
      Provider<PlaceCoverageStore> placeCoverageStoreProvider,
      Provider<LibraryScanProgressStore> scanProgressStoreProvider,
      Provider<LibraryAnalysisPreferences> analysisPreferencesProvider,
      Provider<LibraryIndexScheduler> indexSchedulerProvider) {
    this.indexServiceProvider = indexServiceProvider;
    this.placeCoverageStoreProvider = placeCoverageStoreProvider;
    this.scanProgressStoreProvider = scanProgressStoreProvider;
    this.analysisPreferencesProvider = analysisPreferencesProvider;
    this.indexSchedulerProvider = indexSchedulerProvider;
  }

  /**
   * The two call-time values go first, then the five providers are resolved in order. Every call
   * returns a new worker, and a provider that throws stops the ones after it from being asked.
   */
  public LibraryIndexPriorityWorker get(Context appContext, WorkerParameters workerParams) {
    return newInstance(appContext, workerParams, indexServiceProvider.get(), placeCoverageStoreProvider.get(), scanProgressStoreProvider.get(), analysisPreferencesProvider.get(), indexSchedulerProvider.get());
  }

  public static LibraryIndexPriorityWorker_Factory create(
      Provider<LibraryIndexService> indexServiceProvider,
      Provider<PlaceCoverageStore> placeCoverageStoreProvider,
      Provider<LibraryScanProgressStore> scanProgressStoreProvider,
      Provider<LibraryAnalysisPreferences> analysisPreferencesProvider,
      Provider<LibraryIndexScheduler> indexSchedulerProvider) {
    return new LibraryIndexPriorityWorker_Factory(indexServiceProvider, placeCoverageStoreProvider, scanProgressStoreProvider, analysisPreferencesProvider, indexSchedulerProvider);
  }

  /**
   * Parameter order mirrors the worker constructor, with the two run-time values leading and the
   * injected ones after.
   */
  public static LibraryIndexPriorityWorker newInstance(Context appContext,
      WorkerParameters workerParams, LibraryIndexService indexService,
      PlaceCoverageStore placeCoverageStore, LibraryScanProgressStore scanProgressStore,
      LibraryAnalysisPreferences analysisPreferences, LibraryIndexScheduler indexScheduler) {
    return new LibraryIndexPriorityWorker(appContext, workerParams, indexService, placeCoverageStore, scanProgressStore, analysisPreferences, indexScheduler);
  }
}
