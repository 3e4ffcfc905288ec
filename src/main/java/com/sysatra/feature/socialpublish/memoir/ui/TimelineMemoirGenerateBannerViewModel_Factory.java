/*
 * Builds TimelineMemoirGenerateBannerViewModel for the dependency graph from six providers: four
 * stores, the memoir preferences and a rebuild scheduler. create wraps the providers in a factory.
 * Each get call pulls one value from every provider and passes them to newInstance. newInstance
 * calls the constructor directly, so a caller that already holds the dependencies can skip the
 * providers.
 */
package com.sysatra.feature.socialpublish.memoir.ui;

import com.sysatra.core.datastore.LibraryIndexStateStore;
import com.sysatra.feature.common.LibraryScanProgressStore;
import com.sysatra.feature.common.PlaceCoverageStore;
import com.sysatra.feature.socialpublish.memoir.data.MemoirPreferencesStore;
import com.sysatra.feature.socialpublish.memoir.data.MemoryTimelineRebuildScheduler;
import com.sysatra.feature.socialpublish.memoir.data.MemoryTimelineStore;

import dagger.internal.Factory;
import dagger.internal.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast"
})
public final class TimelineMemoirGenerateBannerViewModel_Factory implements Factory<TimelineMemoirGenerateBannerViewModel> {
  // The providers are stored here but not resolved; each is queried only when get runs, so no
  // dependency is obtained until a view model is requested.
  private final Provider<MemoryTimelineStore> storeProvider;

  private final Provider<MemoirPreferencesStore> preferencesProvider;

  private final Provider<LibraryScanProgressStore> scanProgressStoreProvider;

  private final Provider<PlaceCoverageStore> placeCoverageStoreProvider;

  private final Provider<LibraryIndexStateStore> indexStateStoreProvider;

  private final Provider<MemoryTimelineRebuildScheduler> rebuildSchedulerProvider;

  // Private, so instances come only through create; it only copies the six providers, and their
  // order must match the argument order used in get.
  private TimelineMemoirGenerateBannerViewModel_Factory(Provider<MemoryTimelineStore> storeProvider,
      Provider<MemoirPreferencesStore> preferencesProvider,
      Provider<LibraryScanProgressStore> scanProgressStoreProvider,
      Provider<PlaceCoverageStore> placeCoverageStoreProvider,
      Provider<LibraryIndexStateStore> indexStateStoreProvider,
      Provider<MemoryTimelineRebuildScheduler> rebuildSchedulerProvider) {
    this.storeProvider = storeProvider;
    this.preferencesProvider = preferencesProvider;
    this.scanProgressStoreProvider = scanProgressStoreProvider;
    this.placeCoverageStoreProvider = placeCoverageStoreProvider;
    this.indexStateStoreProvider = indexStateStoreProvider;
    this.rebuildSchedulerProvider = rebuildSchedulerProvider;
  }

  @Override
  public TimelineMemoirGenerateBannerViewModel get() {
    // Each call queries every provider once and builds a new view model through newInstance;
    // whether the dependencies are shared between calls depends on how each provider is bound.
    return newInstance(storeProvider.get(), preferencesProvider.get(), scanProgressStoreProvider.get(), placeCoverageStoreProvider.get(), indexStateStoreProvider.get(), rebuildSchedulerProvider.get());
  }

  // Does no null checks, so a null provider only fails later, when get dereferences it.
  public static TimelineMemoirGenerateBannerViewModel_Factory create(
      Provider<MemoryTimelineStore> storeProvider,
      Provider<MemoirPreferencesStore> preferencesProvider,
      Provider<LibraryScanProgressStore> scanProgressStoreProvider,
      Provider<PlaceCoverageStore> placeCoverageStoreProvider,
      Provider<LibraryIndexStateStore> indexStateStoreProvider,
      Provider<MemoryTimelineRebuildScheduler> rebuildSchedulerProvider) {
    return new TimelineMemoirGenerateBannerViewModel_Factory(storeProvider, preferencesProvider, scanProgressStoreProvider, placeCoverageStoreProvider, indexStateStoreProvider, rebuildSchedulerProvider);
  }

  public static TimelineMemoirGenerateBannerViewModel newInstance(MemoryTimelineStore store,
      MemoirPreferencesStore preferences, LibraryScanProgressStore scanProgressStore,
      PlaceCoverageStore placeCoverageStore, LibraryIndexStateStore indexStateStore,
      MemoryTimelineRebuildScheduler rebuildScheduler) {
    // The argument order is the constructor's: store, preferences, scan progress, place coverage,
    // index state, rebuild scheduler.
    return new TimelineMemoirGenerateBannerViewModel(store, preferences, scanProgressStore, placeCoverageStore, indexStateStore, rebuildScheduler);
  }
}
