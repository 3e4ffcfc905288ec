/*
 * Builds MemoryTimelineStore objects from a database provider, a memoir preferences provider and
 * an index batch event bus provider. Each get() call takes one value from each provider and passes
 * them to newInstance, which invokes the store constructor; the factory keeps no store between
 * calls.
 */
package com.sysatra.feature.socialpublish.memoir.data;

import com.sysatra.core.database.SysaTraDatabase;
import com.sysatra.core.datastore.LibraryIndexBatchEventBus;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class MemoryTimelineStore_Factory implements Factory<MemoryTimelineStore> {
  private final Provider<SysaTraDatabase> databaseProvider;

  private final Provider<MemoirPreferencesStore> preferencesProvider;

  private final Provider<LibraryIndexBatchEventBus> eventBusProvider;

  private MemoryTimelineStore_Factory(Provider<SysaTraDatabase> databaseProvider,
      Provider<MemoirPreferencesStore> preferencesProvider,
      Provider<LibraryIndexBatchEventBus> eventBusProvider) {
    this.databaseProvider = databaseProvider;
    this.preferencesProvider = preferencesProvider;
    this.eventBusProvider = eventBusProvider;
  }

  @Override
  public MemoryTimelineStore get() {
    // Providers are queried in the order database, preferences, event bus, and a throw from any of
    // them means no store is constructed.
    return newInstance(databaseProvider.get(), preferencesProvider.get(), eventBusProvider.get());
  }

  public static MemoryTimelineStore_Factory create(Provider<SysaTraDatabase> databaseProvider,
      Provider<MemoirPreferencesStore> preferencesProvider,
      Provider<LibraryIndexBatchEventBus> eventBusProvider) {
    return new MemoryTimelineStore_Factory(databaseProvider, preferencesProvider, eventBusProvider);
  }

  /**
   * Static entry point for callers that already hold the database, preferences store and event
   * bus.
   */
  public static MemoryTimelineStore newInstance(SysaTraDatabase database,
      MemoirPreferencesStore preferencesStore, LibraryIndexBatchEventBus indexBatchEventBus) {
    return new MemoryTimelineStore(database, preferencesStore, indexBatchEventBus);
  }
}
