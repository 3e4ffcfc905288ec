/*
 * Makes MePersonStore objects for Dagger. get obtains a Context from the provider given to create
 * and passes it to newInstance, the one place the constructor is invoked.
 */
package com.sysatra.core.datastore;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class MePersonStore_Factory implements Factory<MePersonStore> {
  private final Provider<Context> contextProvider;

  private MePersonStore_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public MePersonStore get() {
    // Each call produces a new store.
    return newInstance(contextProvider.get());
  }

  public static MePersonStore_Factory create(Provider<Context> contextProvider) {
    return new MePersonStore_Factory(contextProvider);
  }

  public static MePersonStore newInstance(Context context) {
    return new MePersonStore(context);
  }
}
