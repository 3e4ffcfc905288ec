/*
 * Supplies ActivePersonaStore objects for dependency injection: get() asks the stored provider for
 * a Context and passes it to newInstance, so each get() call builds a fresh store.
 */
package com.sysatra.feature.socialpublish.service;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class ActivePersonaStore_Factory implements Factory<ActivePersonaStore> {
  private final Provider<Context> contextProvider;

  private ActivePersonaStore_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public ActivePersonaStore get() {
    return newInstance(contextProvider.get());
  }

  public static ActivePersonaStore_Factory create(Provider<Context> contextProvider) {
    return new ActivePersonaStore_Factory(contextProvider);
  }

  /**
   * Callable without a factory, bypassing any provider.
   */
  public static ActivePersonaStore newInstance(Context context) {
    return new ActivePersonaStore(context);
  }
}
