/*
 * Supplies PrintOrderHistoryStore objects to Dagger: create() keeps a Context provider without
 * resolving it, and each get() resolves it and passes the Context to newInstance, which constructs
 * a new store.
 */
package com.sysatra.feature.print;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class PrintOrderHistoryStore_Factory implements Factory<PrintOrderHistoryStore> {
  private final Provider<Context> contextProvider;

  private PrintOrderHistoryStore_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public PrintOrderHistoryStore get() {
    return newInstance(contextProvider.get());
  }

  public static PrintOrderHistoryStore_Factory create(Provider<Context> contextProvider) {
    return new PrintOrderHistoryStore_Factory(contextProvider);
  }

  /**
   * Usable without a provider when a Context is already at hand.
   */
  public static PrintOrderHistoryStore newInstance(Context context) {
    return new PrintOrderHistoryStore(context);
  }
}
