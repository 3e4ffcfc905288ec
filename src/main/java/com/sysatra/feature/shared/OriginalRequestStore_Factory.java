/*
 * Supplies OriginalRequestStore from a Context. create() keeps the Context provider, and each
 * get() resolves it and constructs a new store.
 */
package com.sysatra.feature.shared;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class OriginalRequestStore_Factory implements Factory<OriginalRequestStore> {
  private final Provider<Context> contextProvider;

  private OriginalRequestStore_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public OriginalRequestStore get() {
    // This factory caches nothing, so a single shared store has to come from a scoped wrapper
    // around it.
    return newInstance(contextProvider.get());
  }

  public static OriginalRequestStore_Factory create(Provider<Context> contextProvider) {
    return new OriginalRequestStore_Factory(contextProvider);
  }

  public static OriginalRequestStore newInstance(Context context) {
    return new OriginalRequestStore(context);
  }
}
