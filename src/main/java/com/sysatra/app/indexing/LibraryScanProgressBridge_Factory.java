/*
 * Supplies LibraryScanProgressBridge to Dagger by combining six dependencies: a Context, the scan
 * progress store, completion stats, profile preferences, the index job reader and the memory
 * timeline rebuild scheduler. create stores their providers, and each get call resolves them in
 * that order and passes the values to newInstance, which forwards them unchanged to the
 * constructor. Fields, constructor parameters, create and newInstance keep one shared order, so
 * adding a dependency means updating all four together.
 */
package com.sysatra.app.indexing;

import android.content.Context;

import com.sysatra.core.datastore.ProfilePreferencesStore;
import com.sysatra.feature.common.LibraryScanProgressStore;
import com.sysatra.feature.socialpublish.memoir.data.MemoryTimelineRebuildScheduler;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class LibraryScanProgressBridge_Factory implements Factory<LibraryScanProgressBridge> {
  private final Provider<Context> contextProvider;

  private final Provider<LibraryScanProgressStore> scanProgressStoreProvider;

  private final Provider<LibraryScanCompletionStats> completionStatsProvider;

  private final Provider<ProfilePreferencesStore> profilePreferencesProvider;

  private final Provider<LibraryIndexJobReader> jobReaderProvider;

  /**
   * Typed to a scheduler from the social publish memoir package, so the bridge depends on that
   * feature module.
   */
  private final Provider<MemoryTimelineRebuildScheduler> memoirRebuildSchedulerProvider;

  /**
   * Private, so instances come only through create.
   */
  private LibraryScanProgressBridge_Factory(Provider<Context> contextProvider,
      Provider<LibraryScanProgressStore> scanProgressStoreProvider,
      Provider<LibraryScanCompletionStats> completionStatsProvider,
      Provider<ProfilePreferencesStore> profilePreferencesProvider,
      Provider<LibraryIndexJobReader> jobReaderProvider,
      Provider<MemoryTimelineRebuildScheduler> memoirRebuildSchedulerProvider) {
    this.contextProvider = contextProvider;
    this.scanProgressStoreProvider = scanProgressStoreProvider;
    this.completionStatsProvider = completionStatsProvider;
    this.profilePreferencesProvider = profilePreferencesProvider;
    this.jobReaderProvider = jobReaderProvider;
    this.memoirRebuildSchedulerProvider = memoirRebuildSchedulerProvider;
  }

  @Override
  public LibraryScanProgressBridge get() {
    // Every provider is called on each get, so nothing is cached here. A failure in any provider
    // aborts construction, and the providers after it aren't called.
    return newInstance(contextProvider.get(), scanProgressStoreProvider.get(), completionStatsProvider.get(), profilePreferencesProvider.get(), jobReaderProvider.get(), memoirRebuildSchedulerProvider.get());
  }

  public static LibraryScanProgressBridge_Factory create(Provider<Context> contextProvider,
      Provider<LibraryScanProgressStore> scanProgressStoreProvider,
      Provider<LibraryScanCompletionStats> completionStatsProvider,
      Provider<ProfilePreferencesStore> profilePreferencesProvider,
      Provider<LibraryIndexJobReader> jobReaderProvider,
      Provider<MemoryTimelineRebuildScheduler> memoirRebuildSchedulerProvider) {
    return new LibraryScanProgressBridge_Factory(contextProvider, scanProgressStoreProvider, completionStatsProvider, profilePreferencesProvider, jobReaderProvider, memoirRebuildSchedulerProvider);
  }

  /**
   * Builds the bridge from already resolved values, for callers that hold instances instead of
   * providers.
   */
  public static LibraryScanProgressBridge newInstance(Context context,
      LibraryScanProgressStore scanProgressStore,
      LibraryScanCompletionStats completionStats, ProfilePreferencesStore profilePreferencesStore,
      LibraryIndexJobReader jobReader, MemoryTimelineRebuildScheduler memoirRebuildScheduler) {
    return new LibraryScanProgressBridge(context, scanProgressStore, completionStats, profilePreferencesStore, jobReader, memoirRebuildScheduler);
  }
}
