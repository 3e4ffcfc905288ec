/*
 * Creates WishlistLocalFootprint from a SysaTraDatabase, a WishlistCityIndexStore and a
 * LibraryIndexBatchEventBus. create() keeps the three providers, and each get() resolves them and
 * passes the values to newInstance(), which runs the constructor. WishlistLocalFootprint is a
 * dependency of the export preview view model, home view model and footprint loader factories in
 * this package.
 */
package com.sysatra.feature.wishlist;

import com.sysatra.core.database.SysaTraDatabase;
import com.sysatra.core.datastore.LibraryIndexBatchEventBus;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class WishlistLocalFootprint_Factory implements Factory<WishlistLocalFootprint> {
  private final Provider<SysaTraDatabase> databaseProvider;

  private final Provider<WishlistCityIndexStore> cityIndexStoreProvider;

  private final Provider<LibraryIndexBatchEventBus> eventBusProvider;

  private WishlistLocalFootprint_Factory(Provider<SysaTraDatabase> databaseProvider,
      Provider<WishlistCityIndexStore> cityIndexStoreProvider,
      Provider<LibraryIndexBatchEventBus> eventBusProvider) {
    this.databaseProvider = databaseProvider;
    this.cityIndexStoreProvider = cityIndexStoreProvider;
    this.eventBusProvider = eventBusProvider;
  }

  @Override
  public WishlistLocalFootprint get() {
    // A new footprint object is made on each call. Any sharing across consumers comes from how
    // this binding is scoped, not from this factory.
    return newInstance(databaseProvider.get(), cityIndexStoreProvider.get(), eventBusProvider.get());
  }

  public static WishlistLocalFootprint_Factory create(
      Provider<SysaTraDatabase> databaseProvider,
      Provider<WishlistCityIndexStore> cityIndexStoreProvider,
      Provider<LibraryIndexBatchEventBus> eventBusProvider) {
    return new WishlistLocalFootprint_Factory(databaseProvider, cityIndexStoreProvider, eventBusProvider);
  }

  /**
   * Creates the footprint from resolved dependencies; the argument order mirrors the constructor.
   */
  public static WishlistLocalFootprint newInstance(SysaTraDatabase database,
      WishlistCityIndexStore cityIndexStore, LibraryIndexBatchEventBus eventBus) {
    return new WishlistLocalFootprint(database, cityIndexStore, eventBus);
  }
}
