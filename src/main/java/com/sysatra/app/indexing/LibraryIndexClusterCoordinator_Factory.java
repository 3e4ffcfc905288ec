/*
 * Wires a LibraryIndexClusterCoordinator from providers of the SysaTraDatabase, a
 * LocalDuplicateGrouper, the LibraryScanProgressStore and a PlaceCoverageStore. create() only
 * records the providers. get() resolves all four in constructor order and builds a new coordinator
 * through newInstance. The scan progress store is also an input to IndexBatchFaceTagger, so the
 * two objects share progress state only when that binding returns a single object.
 */
package com.sysatra.app.indexing;

import com.sysatra.core.database.SysaTraDatabase;
import com.sysatra.feature.common.LibraryScanProgressStore;
import com.sysatra.feature.common.PlaceCoverageStore;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class LibraryIndexClusterCoordinator_Factory implements Factory<LibraryIndexClusterCoordinator> {
  private final Provider<SysaTraDatabase> databaseProvider;

  private final Provider<LocalDuplicateGrouper> duplicateGrouperProvider;

  private final Provider<LibraryScanProgressStore> scanProgressStoreProvider;

  private final Provider<PlaceCoverageStore> placeCoverageStoreProvider;

  private LibraryIndexClusterCoordinator_Factory(Provider<SysaTraDatabase> databaseProvider,
      Provider<LocalDuplicateGrouper> duplicateGrouperProvider,
      Provider<LibraryScanProgressStore> scanProgressStoreProvider,
      Provider<PlaceCoverageStore> placeCoverageStoreProvider) {
    this.databaseProvider = databaseProvider;
    this.duplicateGrouperProvider = duplicateGrouperProvider;
    this.scanProgressStoreProvider = scanProgressStoreProvider;
    this.placeCoverageStoreProvider = placeCoverageStoreProvider;
  }

  @Override
  public LibraryIndexClusterCoordinator get() {
    // An exception from any provider, including one from the duplicate grouper's own dependencies,
    // escapes from this call, and no coordinator is built.
    return newInstance(databaseProvider.get(), duplicateGrouperProvider.get(), scanProgressStoreProvider.get(), placeCoverageStoreProvider.get());
  }

  public static LibraryIndexClusterCoordinator_Factory create(
      Provider<SysaTraDatabase> databaseProvider,
      Provider<LocalDuplicateGrouper> duplicateGrouperProvider,
      Provider<LibraryScanProgressStore> scanProgressStoreProvider,
      Provider<PlaceCoverageStore> placeCoverageStoreProvider) {
    return new LibraryIndexClusterCoordinator_Factory(databaseProvider, duplicateGrouperProvider, scanProgressStoreProvider, placeCoverageStoreProvider);
  }

  /**
   * Argument order must stay in step with the coordinator's constructor and with get().
   */
  public static LibraryIndexClusterCoordinator newInstance(SysaTraDatabase db,
      LocalDuplicateGrouper duplicateGrouper, LibraryScanProgressStore scanProgressStore,
      PlaceCoverageStore placeCoverageStore) {
    return new LibraryIndexClusterCoordinator(db, duplicateGrouper, scanProgressStore, placeCoverageStore);
  }
}
