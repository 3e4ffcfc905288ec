/*
 * Supplies PrintMockOrderStore objects to Dagger: get() resolves a Context from the provider
 * passed to create() and hands it to newInstance, which builds a new store on every call.
 */
package com.sysatra.feature.print;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class PrintMockOrderStore_Factory implements Factory<PrintMockOrderStore> {
  private final Provider<Context> contextProvider;

  /**
   * Private, so instances come only through create().
   */
  private PrintMockOrderStore_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public PrintMockOrderStore get() {
    return newInstance(contextProvider.get());
  }

  public static PrintMockOrderStore_Factory create(Provider<Context> contextProvider) {
    return new PrintMockOrderStore_Factory(contextProvider);
  }

  public static PrintMockOrderStore newInstance(Context context) {
    return new PrintMockOrderStore(context);
  }
}
