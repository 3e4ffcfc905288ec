/*
 * Makes LongformDraftEditorPrefsStore objects from an Android Context; the store is also an input
 * to LongformHistoryResumeBuilder_Factory. get() resolves the Context per call and defers
 * construction to newInstance.
 */
package com.sysatra.feature.socialpublish.service;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class LongformDraftEditorPrefsStore_Factory implements Factory<LongformDraftEditorPrefsStore> {
  private final Provider<Context> contextProvider;

  /**
   * Private; obtain factories through create().
   */
  private LongformDraftEditorPrefsStore_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public LongformDraftEditorPrefsStore get() {
    return newInstance(contextProvider.get());
  }

  public static LongformDraftEditorPrefsStore_Factory create(Provider<Context> contextProvider) {
    return new LongformDraftEditorPrefsStore_Factory(contextProvider);
  }

  /**
   * Usable without any provider.
   */
  public static LongformDraftEditorPrefsStore newInstance(Context context) {
    return new LongformDraftEditorPrefsStore(context);
  }
}
