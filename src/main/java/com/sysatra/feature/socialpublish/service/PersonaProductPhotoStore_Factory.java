/*
 * Supplies PersonaProductPhotoStore objects to Dagger, building each one from the database
 * returned by its single provider.
 */
package com.sysatra.feature.socialpublish.service;

import com.sysatra.core.database.SysaTraDatabase;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class PersonaProductPhotoStore_Factory implements Factory<PersonaProductPhotoStore> {
  private final Provider<SysaTraDatabase> databaseProvider;

  private PersonaProductPhotoStore_Factory(Provider<SysaTraDatabase> databaseProvider) {
    this.databaseProvider = databaseProvider;
  }

  @Override
  public PersonaProductPhotoStore get() {
    // Each call produces a new photo store. This class holds only the provider, never a store.
    return newInstance(databaseProvider.get());
  }

  public static PersonaProductPhotoStore_Factory create(
      Provider<SysaTraDatabase> databaseProvider) {
    return new PersonaProductPhotoStore_Factory(databaseProvider);
  }

  /**
   * Static path for building the store from a database already in hand.
   */
  public static PersonaProductPhotoStore newInstance(SysaTraDatabase database) {
    return new PersonaProductPhotoStore(database);
  }
}
