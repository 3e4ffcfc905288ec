/*
 * Builds CharacterSketchPlaceCategoryService objects for Dagger. create wraps a database provider.
 * Each get call pulls one database from it and passes it through newInstance, which can also be
 * called directly when a database is already in hand.
 */
package com.sysatra.feature.socialpublish.memoir.service;

import com.sysatra.core.database.SysaTraDatabase;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class CharacterSketchPlaceCategoryService_Factory implements Factory<CharacterSketchPlaceCategoryService> {
  private final Provider<SysaTraDatabase> databaseProvider;

  private CharacterSketchPlaceCategoryService_Factory(
      Provider<SysaTraDatabase> databaseProvider) {
    this.databaseProvider = databaseProvider;
  }

  @Override
  public CharacterSketchPlaceCategoryService get() {
    // Builds a new service on every call, because this factory keeps no instance between calls.
    return newInstance(databaseProvider.get());
  }

  public static CharacterSketchPlaceCategoryService_Factory create(
      Provider<SysaTraDatabase> databaseProvider) {
    return new CharacterSketchPlaceCategoryService_Factory(databaseProvider);
  }

  public static CharacterSketchPlaceCategoryService newInstance(SysaTraDatabase database) {
    return new CharacterSketchPlaceCategoryService(database);
  }
}
