/*
 * Supplies MemoirScreenshotCandidateStore objects to Dagger from a Context, the database and a
 * MemoirMaterialEntryStore. create wraps the three providers, and each get call asks them for
 * values in that order before handing the values to newInstance.
 */
package com.sysatra.feature.socialpublish.service;

import android.content.Context;

import com.sysatra.core.database.SysaTraDatabase;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class MemoirScreenshotCandidateStore_Factory implements Factory<MemoirScreenshotCandidateStore> {
  private final Provider<Context> contextProvider;

  private final Provider<SysaTraDatabase> databaseProvider;

  /**
   * Provider of the entry store, which is itself constructed from the database, the style learning
   * bridge and the style rebuild service.
   */
  private final Provider<MemoirMaterialEntryStore> entryStoreProvider;

  private MemoirScreenshotCandidateStore_Factory(Provider<Context> contextProvider,
      Provider<SysaTraDatabase> databaseProvider,
      Provider<MemoirMaterialEntryStore> entryStoreProvider) {
    this.contextProvider = contextProvider;
    this.databaseProvider = databaseProvider;
    this.entryStoreProvider = entryStoreProvider;
  }

  @Override
  public MemoirScreenshotCandidateStore get() {
    // Java evaluates arguments left to right, so the context provider is asked first and the entry
    // store provider last. Each call returns a new candidate store.
    return newInstance(contextProvider.get(), databaseProvider.get(), entryStoreProvider.get());
  }

  public static MemoirScreenshotCandidateStore_Factory create(
      Provider<Context> contextProvider, Provider<SysaTraDatabase> databaseProvider,
      Provider<MemoirMaterialEntryStore> entryStoreProvider) {
    return new MemoirScreenshotCandidateStore_Factory(contextProvider, databaseProvider, entryStoreProvider);
  }

  public static MemoirScreenshotCandidateStore newInstance(Context context,
      SysaTraDatabase database, MemoirMaterialEntryStore entryStore) {
    return new MemoirScreenshotCandidateStore(context, database, entryStore);
  }
}
