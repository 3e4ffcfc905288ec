/*
 * Produces WishlistFromFootprintLoader instances from a SysaTraDatabase, a WishlistLocalFootprint
 * and a MemoryTimelineStore. The graph keeps the three providers passed to create(). On each
 * get(), it resolves them and hands the results to newInstance(), which calls the loader's
 * constructor. The loader is itself a dependency of WishlistFromFootprintViewModel, whose factory
 * in this package takes a provider for it.
 */
package com.sysatra.feature.wishlist;

import com.sysatra.core.database.SysaTraDatabase;
import com.sysatra.feature.socialpublish.memoir.data.MemoryTimelineStore;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class WishlistFromFootprintLoader_Factory implements Factory<WishlistFromFootprintLoader> {
  private final Provider<SysaTraDatabase> databaseProvider;

  private final Provider<WishlistLocalFootprint> footprintProvider;

  private final Provider<MemoryTimelineStore> timelineProvider;

  private WishlistFromFootprintLoader_Factory(Provider<SysaTraDatabase> databaseProvider,
      Provider<WishlistLocalFootprint> footprintProvider,
      Provider<MemoryTimelineStore> timelineProvider) {
    this.databaseProvider = databaseProvider;
    this.footprintProvider = footprintProvider;
    this.timelineProvider = timelineProvider;
  }

  @Override
  public WishlistFromFootprintLoader get() {
    // Each call creates a new loader, and the providers are resolved in the order of the
    // constructor's arguments.
    return newInstance(databaseProvider.get(), footprintProvider.get(), timelineProvider.get());
  }

  public static WishlistFromFootprintLoader_Factory create(
      Provider<SysaTraDatabase> databaseProvider, Provider<WishlistLocalFootprint> footprintProvider,
      Provider<MemoryTimelineStore> timelineProvider) {
    return new WishlistFromFootprintLoader_Factory(databaseProvider, footprintProvider, timelineProvider);
  }

  /**
   * Constructs the loader directly from dependencies already in hand, without going through the
   * providers.
   */
  public static WishlistFromFootprintLoader newInstance(SysaTraDatabase database,
      WishlistLocalFootprint footprint, MemoryTimelineStore timelineStore) {
    return new WishlistFromFootprintLoader(database, footprint, timelineStore);
  }
}
