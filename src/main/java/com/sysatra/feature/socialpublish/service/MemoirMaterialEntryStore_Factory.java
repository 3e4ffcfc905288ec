/*
 * Supplies MemoirMaterialEntryStore objects to Dagger from three providers: the database, the
 * style learning bridge and the style rebuild service. create captures the providers, and each get
 * call pulls one value from each provider, in constructor order, then passes them to newInstance,
 * which calls the store's constructor.
 */
package com.sysatra.feature.socialpublish.service;

import com.sysatra.core.database.SysaTraDatabase;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class MemoirMaterialEntryStore_Factory implements Factory<MemoirMaterialEntryStore> {
  private final Provider<SysaTraDatabase> databaseProvider;

  private final Provider<MemoirStyleLearningBridge> styleBridgeProvider;

  private final Provider<StyleProfileRebuildService> styleRebuildProvider;

  /**
   * Private, so the static create method is the only way to obtain this factory.
   */
  private MemoirMaterialEntryStore_Factory(Provider<SysaTraDatabase> databaseProvider,
      Provider<MemoirStyleLearningBridge> styleBridgeProvider,
      Provider<StyleProfileRebuildService> styleRebuildProvider) {
    this.databaseProvider = databaseProvider;
    this.styleBridgeProvider = styleBridgeProvider;
    this.styleRebuildProvider = styleRebuildProvider;
  }

  @Override
  public MemoirMaterialEntryStore get() {
    // The providers are consulted here rather than in create, so dependencies resolve on each
    // request. Every call builds a new store, and the factory keeps no reference to earlier ones.
    return newInstance(databaseProvider.get(), styleBridgeProvider.get(), styleRebuildProvider.get());
  }

  public static MemoirMaterialEntryStore_Factory create(
      Provider<SysaTraDatabase> databaseProvider,
      Provider<MemoirStyleLearningBridge> styleBridgeProvider,
      Provider<StyleProfileRebuildService> styleRebuildProvider) {
    return new MemoirMaterialEntryStore_Factory(databaseProvider, styleBridgeProvider, styleRebuildProvider);
  }

  /**
   * Static, so a caller that already holds the three dependencies can build the store without any
   * providers.
   */
  public static MemoirMaterialEntryStore newInstance(SysaTraDatabase database,
      MemoirStyleLearningBridge styleBridge, StyleProfileRebuildService styleRebuild) {
    return new MemoirMaterialEntryStore(database, styleBridge, styleRebuild);
  }
}
