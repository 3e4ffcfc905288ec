/*
 * Supplies LongformJobRecoveryStore objects from an Android Context; the orchestrator factory
 * takes this store as its last input. get() resolves the Context on each call and hands it to
 * newInstance for construction.
 */
package com.sysatra.feature.socialpublish.service;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class LongformJobRecoveryStore_Factory implements Factory<LongformJobRecoveryStore> {
  private final Provider<Context> contextProvider;

  private LongformJobRecoveryStore_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public LongformJobRecoveryStore get() {
    return newInstance(contextProvider.get());
  }

  public static LongformJobRecoveryStore_Factory create(Provider<Context> contextProvider) {
    return new LongformJobRecoveryStore_Factory(contextProvider);
  }

  /**
   * Usable without a provider.
   */
  public static LongformJobRecoveryStore newInstance(Context context) {
    return new LongformJobRecoveryStore(context);
  }
}
