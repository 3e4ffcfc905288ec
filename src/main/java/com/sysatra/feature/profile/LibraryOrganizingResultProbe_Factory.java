/*
 * Builds LibraryOrganizingResultProbe objects for Dagger from five providers. create stores the
 * providers without calling them. Each get call pulls one value from every provider in a fixed
 * order and passes them to newInstance, which calls the constructor. Nothing is cached here, so
 * whether the database and stores are shared between probes depends only on how the supplied
 * providers behave.
 */
package com.sysatra.feature.profile;

import com.sysatra.core.database.SysaTraDatabase;
import com.sysatra.core.datastore.LibraryIndexStateStore;
import com.sysatra.feature.common.LibraryScanProgressStore;
import com.sysatra.feature.socialpublish.memoir.data.MemoryTimelineStore;
import com.sysatra.feature.wishlist.WishlistOrganizingMatch;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class LibraryOrganizingResultProbe_Factory implements Factory<LibraryOrganizingResultProbe> {
  /**
   * Source of the database handed to each new probe; it is read only inside get.
   */
  private final Provider<SysaTraDatabase> databaseProvider;

  private final Provider<LibraryScanProgressStore> scanProgressStoreProvider;

  private final Provider<LibraryIndexStateStore> indexStateStoreProvider;

  private final Provider<MemoryTimelineStore> timelineProvider;

  private final Provider<WishlistOrganizingMatch> wishlistMatchProvider;

  /**
   * Private, so a factory can be obtained only through create.
   */
  private LibraryOrganizingResultProbe_Factory(Provider<SysaTraDatabase> databaseProvider,
      Provider<LibraryScanProgressStore> scanProgressStoreProvider,
      Provider<LibraryIndexStateStore> indexStateStoreProvider,
      Provider<MemoryTimelineStore> timelineProvider,
      Provider<WishlistOrganizingMatch> wishlistMatchProvider) {
    this.databaseProvider = databaseProvider;
    this.scanProgressStoreProvider = scanProgressStoreProvider;
    this.indexStateStoreProvider = indexStateStoreProvider;
    this.timelineProvider = timelineProvider;
    this.wishlistMatchProvider = wishlistMatchProvider;
  }

  /**
   * Resolves all five providers on every call, so each call builds a separate probe. The argument
   * order must match the probe constructor's parameter order.
   */
  @Override
  public LibraryOrganizingResultProbe get() {
    return newInstance(databaseProvider.get(), scanProgressStoreProvider.get(), indexStateStoreProvider.get(), timelineProvider.get(), wishlistMatchProvider.get());
  }

  /**
   * Wraps the providers without resolving any of them, so no dependency is built until get runs.
   */
  public static LibraryOrganizingResultProbe_Factory create(
      Provider<SysaTraDatabase> databaseProvider,
      Provider<LibraryScanProgressStore> scanProgressStoreProvider,
      Provider<LibraryIndexStateStore> indexStateStoreProvider,
      Provider<MemoryTimelineStore> timelineProvider,
      Provider<WishlistOrganizingMatch> wishlistMatchProvider) {
    return new LibraryOrganizingResultProbe_Factory(databaseProvider, scanProgressStoreProvider, indexStateStoreProvider, timelineProvider, wishlistMatchProvider);
  }

  /**
   * Direct construction path that takes dependencies that are already built, letting a caller skip
   * the providers entirely.
   */
  public static LibraryOrganizingResultProbe newInstance(SysaTraDatabase database,
      LibraryScanProgressStore scanProgressStore, LibraryIndexStateStore indexStateStore,
      MemoryTimelineStore timeline, WishlistOrganizingMatch wishlistMatch) {
    return new LibraryOrganizingResultProbe(database, scanProgressStore, indexStateStore, timeline, wishlistMatch);
  }
}
