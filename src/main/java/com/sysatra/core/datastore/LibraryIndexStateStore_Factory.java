/*
 * Builds LibraryIndexStateStore objects. create stores the Context provider, and get pulls a
 * Context from it and forwards it to newInstance, which calls the store constructor.
 */
package com.sysatra.core.datastore;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class LibraryIndexStateStore_Factory implements Factory<LibraryIndexStateStore> {
  /**
   * Read on every get and never cached, so the provider decides which Context each store receives.
   */
  private final Provider<Context> contextProvider;

  private LibraryIndexStateStore_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public LibraryIndexStateStore get() {
    return newInstance(contextProvider.get());
  }

  public static LibraryIndexStateStore_Factory create(Provider<Context> contextProvider) {
    return new LibraryIndexStateStore_Factory(contextProvider);
  }

  public static LibraryIndexStateStore newInstance(Context context) {
    return new LibraryIndexStateStore(context);
  }
}
