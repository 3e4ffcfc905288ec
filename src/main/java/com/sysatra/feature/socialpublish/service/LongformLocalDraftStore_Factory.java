/*
 * Makes LongformLocalDraftStore objects from an Android Context; both
 * LocalArticleDraftClient_Factory and LongformHistoryResumeBuilder_Factory take this store as an
 * input. get() resolves the Context per call and delegates to newInstance.
 */
package com.sysatra.feature.socialpublish.service;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class LongformLocalDraftStore_Factory implements Factory<LongformLocalDraftStore> {
  private final Provider<Context> contextProvider;

  private LongformLocalDraftStore_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  /**
   * Builds a distinct store on each call.
   */
  @Override
  public LongformLocalDraftStore get() {
    return newInstance(contextProvider.get());
  }

  public static LongformLocalDraftStore_Factory create(Provider<Context> contextProvider) {
    return new LongformLocalDraftStore_Factory(contextProvider);
  }

  public static LongformLocalDraftStore newInstance(Context context) {
    return new LongformLocalDraftStore(context);
  }
}
