/*
 * Supplies LongformCreditChargedStore objects from an Android Context: get() requests the Context
 * from the stored provider on each call and passes it to newInstance, so no store instance is held
 * or reused by this factory.
 */
package com.sysatra.feature.socialpublish.service;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class LongformCreditChargedStore_Factory implements Factory<LongformCreditChargedStore> {
  private final Provider<Context> contextProvider;

  private LongformCreditChargedStore_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public LongformCreditChargedStore get() {
    return newInstance(contextProvider.get());
  }

  public static LongformCreditChargedStore_Factory create(Provider<Context> contextProvider) {
    return new LongformCreditChargedStore_Factory(contextProvider);
  }

  public static LongformCreditChargedStore newInstance(Context context) {
    return new LongformCreditChargedStore(context);
  }
}
