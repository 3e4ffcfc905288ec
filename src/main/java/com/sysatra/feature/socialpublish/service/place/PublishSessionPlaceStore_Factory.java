/*
 * Supplies PublishSessionPlaceStore objects to Dagger from a SysaTraDatabase provider. create
 * wraps the provider, and get fetches a database on each call and passes it to newInstance, which
 * invokes the constructor.
 */
package com.sysatra.feature.socialpublish.service.place;

import com.sysatra.core.database.SysaTraDatabase;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class PublishSessionPlaceStore_Factory implements Factory<PublishSessionPlaceStore> {
  private final Provider<SysaTraDatabase> databaseProvider;

  private PublishSessionPlaceStore_Factory(Provider<SysaTraDatabase> databaseProvider) {
    this.databaseProvider = databaseProvider;
  }

  @Override
  public PublishSessionPlaceStore get() {
    return newInstance(databaseProvider.get());
  }

  public static PublishSessionPlaceStore_Factory create(
      Provider<SysaTraDatabase> databaseProvider) {
    return new PublishSessionPlaceStore_Factory(databaseProvider);
  }

  /**
   * This entry point needs no provider and builds the store straight from a database that is
   * already in hand.
   */
  public static PublishSessionPlaceStore newInstance(SysaTraDatabase database) {
    return new PublishSessionPlaceStore(database);
  }
}
