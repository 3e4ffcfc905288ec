/*
 * Supplies MemoirEssayPrefsStore objects from a Context provider. get() fetches a Context per call
 * and passes it to newInstance, which calls the constructor.
 */
package com.sysatra.feature.socialpublish.memoir.data;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class MemoirEssayPrefsStore_Factory implements Factory<MemoirEssayPrefsStore> {
  private final Provider<Context> contextProvider;

  private MemoirEssayPrefsStore_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public MemoirEssayPrefsStore get() {
    // Each call yields a newly constructed store built with the Context current at that moment.
    return newInstance(contextProvider.get());
  }

  public static MemoirEssayPrefsStore_Factory create(Provider<Context> contextProvider) {
    return new MemoirEssayPrefsStore_Factory(contextProvider);
  }

  public static MemoirEssayPrefsStore newInstance(Context context) {
    return new MemoirEssayPrefsStore(context);
  }
}
