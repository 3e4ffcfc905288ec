/*
 * Builds MemoryTimelineRebuildScheduler objects from seven providers: the timeline store, memoir
 * preferences, scan progress, place coverage, index state, the index batch event bus and
 * administrative division short names. create stores the providers; each get() call asks every
 * provider for one value and passes them, in constructor order, to newInstance.
 * MemoryTimelineStore's constructor also takes a MemoirPreferencesStore and a
 * LibraryIndexBatchEventBus, so the scheduler reaches both directly and through the store; whether
 * those are the same objects depends on how the providers are scoped.
 */
package com.sysatra.feature.socialpublish.memoir.data;

import com.sysatra.core.datastore.LibraryIndexBatchEventBus;
import com.sysatra.core.datastore.LibraryIndexStateStore;
import com.sysatra.feature.common.LibraryScanProgressStore;
import com.sysatra.feature.common.PlaceCoverageStore;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class MemoryTimelineRebuildScheduler_Factory implements Factory<MemoryTimelineRebuildScheduler> {
  private final Provider<MemoryTimelineStore> storeProvider;

  private final Provider<MemoirPreferencesStore> preferencesProvider;

  private final Provider<LibraryScanProgressStore> scanProgressStoreProvider;

  private final Provider<PlaceCoverageStore> placeCoverageStoreProvider;

  private final Provider<LibraryIndexStateStore> indexStateStoreProvider;

  /**
   * Delivered to newInstance as indexBatchEventBus.
   */
  private final Provider<LibraryIndexBatchEventBus> eventBusProvider;

  /**
   * Delivered to newInstance as administrativeDivisionShortNames.
   */
  private final Provider<AdministrativeDivisionShortNameStore> administrativeDivisionsProvider;

  /**
   * Private, so factories come only from create, and all seven final fields are set once here.
   */
  private MemoryTimelineRebuildScheduler_Factory(Provider<MemoryTimelineStore> storeProvider,
      Provider<MemoirPreferencesStore> preferencesProvider,
      Provider<LibraryScanProgressStore> scanProgressStoreProvider,
      Provider<PlaceCoverageStore> placeCoverageStoreProvider,
      Provider<LibraryIndexStateStore> indexStateStoreProvider,
      Provider<LibraryIndexBatchEventBus> eventBusProvider,
      Provider<AdministrativeDivisionShortNameStore> administrativeDivisionsProvider) {
    this.storeProvider = storeProvider;
    this.preferencesProvider = preferencesProvider;
    this.scanProgressStoreProvider = scanProgressStoreProvider;
    this.placeCoverageStoreProvider = placeCoverageStoreProvider;
    this.indexStateStoreProvider = indexStateStoreProvider;
    this.eventBusProvider = eventBusProvider;
    this.administrativeDivisionsProvider = administrativeDivisionsProvider;
  }

  @Override
  public MemoryTimelineRebuildScheduler get() {
    // Arguments are evaluated left to right, so the timeline store provider is asked first, which
    // may build its own dependencies before the other providers run, and the short names provider
    // last; a throw from any provider aborts the scheduler build.
    return newInstance(storeProvider.get(), preferencesProvider.get(), scanProgressStoreProvider.get(), placeCoverageStoreProvider.get(), indexStateStoreProvider.get(), eventBusProvider.get(), administrativeDivisionsProvider.get());
  }

  /**
   * The parameter order is fixed and must line up with the fields, because all seven providers
   * have distinct types only by generic argument.
   */
  public static MemoryTimelineRebuildScheduler_Factory create(
      Provider<MemoryTimelineStore> storeProvider,
      Provider<MemoirPreferencesStore> preferencesProvider,
      Provider<LibraryScanProgressStore> scanProgressStoreProvider,
      Provider<PlaceCoverageStore> placeCoverageStoreProvider,
      Provider<LibraryIndexStateStore> indexStateStoreProvider,
      Provider<LibraryIndexBatchEventBus> eventBusProvider,
      Provider<AdministrativeDivisionShortNameStore> administrativeDivisionsProvider) {
    return new MemoryTimelineRebuildScheduler_Factory(storeProvider, preferencesProvider, scanProgressStoreProvider, placeCoverageStoreProvider, indexStateStoreProvider, eventBusProvider, administrativeDivisionsProvider);
  }

  /**
   * Static entry point for callers that already hold all seven dependencies and need no providers.
   */
  public static MemoryTimelineRebuildScheduler newInstance(MemoryTimelineStore store,
      MemoirPreferencesStore preferencesStore, LibraryScanProgressStore scanProgressStore,
      PlaceCoverageStore placeCoverageStore, LibraryIndexStateStore indexStateStore,
      LibraryIndexBatchEventBus indexBatchEventBus,
      AdministrativeDivisionShortNameStore administrativeDivisionShortNames) {
    return new MemoryTimelineRebuildScheduler(store, preferencesStore, scanProgressStore, placeCoverageStore, indexStateStore, indexBatchEventBus, administrativeDivisionShortNames);
  }
}
