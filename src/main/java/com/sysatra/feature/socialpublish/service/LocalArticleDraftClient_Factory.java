/*
 * Builds LocalArticleDraftClient objects on top of a LongformLocalDraftStore, the same store type
 * that LongformHistoryResumeBuilder_Factory receives. get() resolves the store provider per call
 * and hands it to newInstance.
 */
package com.sysatra.feature.socialpublish.service;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class LocalArticleDraftClient_Factory implements Factory<LocalArticleDraftClient> {
  private final Provider<LongformLocalDraftStore> storeProvider;

  private LocalArticleDraftClient_Factory(Provider<LongformLocalDraftStore> storeProvider) {
    this.storeProvider = storeProvider;
  }

  @Override
  public LocalArticleDraftClient get() {
    return newInstance(storeProvider.get());
  }

  public static LocalArticleDraftClient_Factory create(
      Provider<LongformLocalDraftStore> storeProvider) {
    return new LocalArticleDraftClient_Factory(storeProvider);
  }

  /**
   * Skips providers; the caller supplies the store.
   */
  public static LocalArticleDraftClient newInstance(LongformLocalDraftStore store) {
    return new LocalArticleDraftClient(store);
  }
}
