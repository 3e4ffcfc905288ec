/*
 * Supplies LibraryIndexJobReader instances from four providers: the database, the media store
 * repository, the index state store and the scan progress store. create stores the providers, and
 * get() resolves them and passes them through newInstance to the reader's constructor. Both the
 * scheduler and the service factories in this package take a provider of this reader.
 */
package com.sysatra.app.indexing;

import com.sysatra.core.database.SysaTraDatabase;
import com.sysatra.core.datastore.LibraryIndexStateStore;
import com.sysatra.feature.common.LibraryScanProgressStore;
import com.sysatra.feature.timeline.MediaStoreRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class LibraryIndexJobReader_Factory implements Factory<LibraryIndexJobReader> {
  private final Provider<SysaTraDatabase> databaseProvider;

  private final Provider<MediaStoreRepository> mediaStoreRepositoryProvider;

  private final Provider<LibraryIndexStateStore> indexStateStoreProvider;

  private final Provider<LibraryScanProgressStore> scanProgressStoreProvider;

  /**
   * Private and reachable only through create; it does no work beyond keeping the providers
   * unresolved.
   */
  private LibraryIndexJobReader_Factory(Provider<SysaTraDatabase> databaseProvider,
      Provider<MediaStoreRepository> mediaStoreRepositoryProvider,
      Provider<LibraryIndexStateStore> indexStateStoreProvider,
      Provider<LibraryScanProgressStore> scanProgressStoreProvider) {
    this.databaseProvider = databaseProvider;
    this.mediaStoreRepositoryProvider = mediaStoreRepositoryProvider;
    this.indexStateStoreProvider = indexStateStoreProvider;
    this.scanProgressStoreProvider = scanProgressStoreProvider;
  }

  @Override
  public LibraryIndexJobReader get() {
    // Each call builds a fresh reader. The four providers are resolved left to right, so a failure
    // in an earlier one stops the later ones from being asked.
    return newInstance(databaseProvider.get(), mediaStoreRepositoryProvider.get(), indexStateStoreProvider.get(), scanProgressStoreProvider.get());
  }

  public static LibraryIndexJobReader_Factory create(Provider<SysaTraDatabase> databaseProvider,
      Provider<MediaStoreRepository> mediaStoreRepositoryProvider,
      Provider<LibraryIndexStateStore> indexStateStoreProvider,
      Provider<LibraryScanProgressStore> scanProgressStoreProvider) {
    return new LibraryIndexJobReader_Factory(databaseProvider, mediaStoreRepositoryProvider, indexStateStoreProvider, scanProgressStoreProvider);
  }

  /**
   * Used when the four dependencies are already in hand; it bypasses the providers and calls the
   * constructor in the same order.
   */
  public static LibraryIndexJobReader newInstance(SysaTraDatabase database,
      MediaStoreRepository mediaStoreRepository, LibraryIndexStateStore indexStateStore,
      LibraryScanProgressStore scanProgressStore) {
    return new LibraryIndexJobReader(database, mediaStoreRepository, indexStateStore, scanProgressStore);
  }
}
