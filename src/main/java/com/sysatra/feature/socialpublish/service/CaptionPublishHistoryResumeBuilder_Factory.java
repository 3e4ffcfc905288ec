/*
 * Assembles CaptionPublishHistoryResumeBuilder from a SysaTraDatabase and a
 * CaptionGenerationHistoryStore, a type whose own factory in this package also takes a
 * SysaTraDatabase. get() resolves both providers on every call and passes the results through
 * newInstance to the constructor.
 */
package com.sysatra.feature.socialpublish.service;

import com.sysatra.core.database.SysaTraDatabase;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class CaptionPublishHistoryResumeBuilder_Factory implements Factory<CaptionPublishHistoryResumeBuilder> {
  private final Provider<SysaTraDatabase> databaseProvider;

  private final Provider<CaptionGenerationHistoryStore> historyStoreProvider;

  private CaptionPublishHistoryResumeBuilder_Factory(Provider<SysaTraDatabase> databaseProvider,
      Provider<CaptionGenerationHistoryStore> historyStoreProvider) {
    this.databaseProvider = databaseProvider;
    this.historyStoreProvider = historyStoreProvider;
  }

  @Override
  public CaptionPublishHistoryResumeBuilder get() {
    // Database is resolved before the history store; since the two parameter types differ,
    // swapping them would not compile.
    return newInstance(databaseProvider.get(), historyStoreProvider.get());
  }

  public static CaptionPublishHistoryResumeBuilder_Factory create(
      Provider<SysaTraDatabase> databaseProvider,
      Provider<CaptionGenerationHistoryStore> historyStoreProvider) {
    return new CaptionPublishHistoryResumeBuilder_Factory(databaseProvider, historyStoreProvider);
  }

  public static CaptionPublishHistoryResumeBuilder newInstance(SysaTraDatabase database,
      CaptionGenerationHistoryStore historyStore) {
    return new CaptionPublishHistoryResumeBuilder(database, historyStore);
  }
}
