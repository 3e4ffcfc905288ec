/*
 * Builds PendingPaymentStore objects for Dagger from an Android Context provider. Each get
 * resolves the context at that moment and constructs a new store, and the factory caches neither
 * the context nor the store.
 */
package com.sysatra.feature.billing;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class PendingPaymentStore_Factory implements Factory<PendingPaymentStore> {
  private final Provider<Context> contextProvider;

  private PendingPaymentStore_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public PendingPaymentStore get() {
    return newInstance(contextProvider.get());
  }

  public static PendingPaymentStore_Factory create(Provider<Context> contextProvider) {
    return new PendingPaymentStore_Factory(contextProvider);
  }

  public static PendingPaymentStore newInstance(Context context) {
    return new PendingPaymentStore(context);
  }
}
