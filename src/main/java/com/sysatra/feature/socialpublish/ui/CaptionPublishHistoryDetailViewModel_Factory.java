/*
 * Supplies CaptionPublishHistoryDetailViewModel objects to Dagger from three providers: a
 * CaptionGenerationHistoryStore, the SysaTraDatabase and a CaptionPublishHistoryResumeBuilder.
 * create stores the three providers. get asks each provider in turn, first the history store, then
 * the database, then the resume builder, and passes the results to newInstance, which calls the
 * view model constructor with that argument order. Nothing is cached, so every get call returns a
 * distinct view model.
 */
package com.sysatra.feature.socialpublish.ui;

import com.sysatra.core.database.SysaTraDatabase;
import com.sysatra.feature.socialpublish.service.CaptionGenerationHistoryStore;
import com.sysatra.feature.socialpublish.service.CaptionPublishHistoryResumeBuilder;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class CaptionPublishHistoryDetailViewModel_Factory implements Factory<CaptionPublishHistoryDetailViewModel> {
  private final Provider<CaptionGenerationHistoryStore> historyStoreProvider;

  private final Provider<SysaTraDatabase> databaseProvider;

  private final Provider<CaptionPublishHistoryResumeBuilder> resumeBuilderProvider;

  private CaptionPublishHistoryDetailViewModel_Factory(
      Provider<CaptionGenerationHistoryStore> historyStoreProvider,
      Provider<SysaTraDatabase> databaseProvider,
      Provider<CaptionPublishHistoryResumeBuilder> resumeBuilderProvider) {
    this.historyStoreProvider = historyStoreProvider;
    this.databaseProvider = databaseProvider;
    this.resumeBuilderProvider = resumeBuilderProvider;
  }

  @Override
  public CaptionPublishHistoryDetailViewModel get() {
    // Every provider is queried on every call. If any provider throws, the exception propagates
    // and the constructor never runs.
    return newInstance(historyStoreProvider.get(), databaseProvider.get(), resumeBuilderProvider.get());
  }

  public static CaptionPublishHistoryDetailViewModel_Factory create(
      Provider<CaptionGenerationHistoryStore> historyStoreProvider,
      Provider<SysaTraDatabase> databaseProvider,
      Provider<CaptionPublishHistoryResumeBuilder> resumeBuilderProvider) {
    return new CaptionPublishHistoryDetailViewModel_Factory(historyStoreProvider, databaseProvider, resumeBuilderProvider);
  }

  /**
   * This entry point can be called without providers when all three collaborators are already
   * built.
   */
  public static CaptionPublishHistoryDetailViewModel newInstance(
      CaptionGenerationHistoryStore historyStore, SysaTraDatabase database,
      CaptionPublishHistoryResumeBuilder resumeBuilder) {
    return new CaptionPublishHistoryDetailViewModel(historyStore, database, resumeBuilder);
  }
}
