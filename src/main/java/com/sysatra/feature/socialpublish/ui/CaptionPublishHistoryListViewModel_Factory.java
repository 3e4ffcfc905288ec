/*
 * Supplies CaptionPublishHistoryListViewModel objects to Dagger from a single
 * CaptionGenerationHistoryStore provider. create wraps that provider, and get reads a store from
 * it at call time and passes it to newInstance, which calls the view model constructor, so each
 * call yields a new view model.
 */
package com.sysatra.feature.socialpublish.ui;

import com.sysatra.feature.socialpublish.service.CaptionGenerationHistoryStore;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class CaptionPublishHistoryListViewModel_Factory implements Factory<CaptionPublishHistoryListViewModel> {
  private final Provider<CaptionGenerationHistoryStore> historyStoreProvider;

  private CaptionPublishHistoryListViewModel_Factory(
      Provider<CaptionGenerationHistoryStore> historyStoreProvider) {
    this.historyStoreProvider = historyStoreProvider;
  }

  @Override
  public CaptionPublishHistoryListViewModel get() {
    return newInstance(historyStoreProvider.get());
  }

  public static CaptionPublishHistoryListViewModel_Factory create(
      Provider<CaptionGenerationHistoryStore> historyStoreProvider) {
    return new CaptionPublishHistoryListViewModel_Factory(historyStoreProvider);
  }

  /**
   * Builds the view model directly from a store that is already in hand.
   */
  public static CaptionPublishHistoryListViewModel newInstance(
      CaptionGenerationHistoryStore historyStore) {
    return new CaptionPublishHistoryListViewModel(historyStore);
  }
}
