/*
 * Supplies PhotoPeopleResolver instances to Dagger. Its only dependency is the SysaTraDatabase,
 * which is looked up from the stored provider each time get is called.
 */
package com.sysatra.feature.timeline;

import com.sysatra.core.database.SysaTraDatabase;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class PhotoPeopleResolver_Factory implements Factory<PhotoPeopleResolver> {
  private final Provider<SysaTraDatabase> databaseProvider;

  private PhotoPeopleResolver_Factory(Provider<SysaTraDatabase> databaseProvider) {
    this.databaseProvider = databaseProvider;
  }

  /**
   * Returns a new resolver on every call, built through newInstance so the constructor call lives
   * in one place.
   */
  @Override
  public PhotoPeopleResolver get() {
    return newInstance(databaseProvider.get());
  }

  public static PhotoPeopleResolver_Factory create(Provider<SysaTraDatabase> databaseProvider) {
    return new PhotoPeopleResolver_Factory(databaseProvider);
  }

  public static PhotoPeopleResolver newInstance(SysaTraDatabase database) {
    return new PhotoPeopleResolver(database);
  }
}
