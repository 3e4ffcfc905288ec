/*
 * Supplies MemoirPreferencesStore objects from a Context provider. Each get() call fetches a
 * Context and passes it to newInstance, which runs the constructor.
 */
package com.sysatra.feature.socialpublish.memoir.data;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class MemoirPreferencesStore_Factory implements Factory<MemoirPreferencesStore> {
  private final Provider<Context> contextProvider;

  private MemoirPreferencesStore_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public MemoirPreferencesStore get() {
    // A new store is built on every call; this factory holds no state but its provider.
    return newInstance(contextProvider.get());
  }

  public static MemoirPreferencesStore_Factory create(Provider<Context> contextProvider) {
    return new MemoirPreferencesStore_Factory(contextProvider);
  }

  public static MemoirPreferencesStore newInstance(Context context) {
    return new MemoirPreferencesStore(context);
  }
}
