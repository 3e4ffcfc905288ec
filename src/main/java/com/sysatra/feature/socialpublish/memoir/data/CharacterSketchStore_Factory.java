/*
 * Supplies CharacterSketchStore objects backed by the SysaTraDatabase. get() asks the database
 * provider for a value on each call and passes it to newInstance, which runs the constructor.
 */
package com.sysatra.feature.socialpublish.memoir.data;

import com.sysatra.core.database.SysaTraDatabase;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class CharacterSketchStore_Factory implements Factory<CharacterSketchStore> {
  private final Provider<SysaTraDatabase> databaseProvider;

  private CharacterSketchStore_Factory(Provider<SysaTraDatabase> databaseProvider) {
    this.databaseProvider = databaseProvider;
  }

  @Override
  public CharacterSketchStore get() {
    // The database is taken from the provider at build time, not when the factory is created, so
    // create can run before the database is available.
    return newInstance(databaseProvider.get());
  }

  public static CharacterSketchStore_Factory create(Provider<SysaTraDatabase> databaseProvider) {
    return new CharacterSketchStore_Factory(databaseProvider);
  }

  public static CharacterSketchStore newInstance(SysaTraDatabase database) {
    return new CharacterSketchStore(database);
  }
}
