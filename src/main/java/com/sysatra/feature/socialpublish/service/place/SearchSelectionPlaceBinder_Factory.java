/*
 * Supplies SearchSelectionPlaceBinder objects to Dagger by combining a PublishSessionPlaceStore
 * provider with a SysaTraDatabase provider. create keeps both providers in fields. Each get call
 * pulls one value from each provider, place store first, and forwards them to newInstance, which
 * calls the constructor.
 */
package com.sysatra.feature.socialpublish.service.place;

import com.sysatra.core.database.SysaTraDatabase;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class SearchSelectionPlaceBinder_Factory implements Factory<SearchSelectionPlaceBinder> {
  private final Provider<PublishSessionPlaceStore> placeStoreProvider;

  private final Provider<SysaTraDatabase> databaseProvider;

  private SearchSelectionPlaceBinder_Factory(Provider<PublishSessionPlaceStore> placeStoreProvider,
      Provider<SysaTraDatabase> databaseProvider) {
    this.placeStoreProvider = placeStoreProvider;
    this.databaseProvider = databaseProvider;
  }

  @Override
  public SearchSelectionPlaceBinder get() {
    return newInstance(placeStoreProvider.get(), databaseProvider.get());
  }

  public static SearchSelectionPlaceBinder_Factory create(
      Provider<PublishSessionPlaceStore> placeStoreProvider,
      Provider<SysaTraDatabase> databaseProvider) {
    return new SearchSelectionPlaceBinder_Factory(placeStoreProvider, databaseProvider);
  }

  /**
   * Passes the place store first and the database second, which is the order the constructor takes
   * them.
   */
  public static SearchSelectionPlaceBinder newInstance(PublishSessionPlaceStore placeStore,
      SysaTraDatabase database) {
    return new SearchSelectionPlaceBinder(placeStore, database);
  }
}
