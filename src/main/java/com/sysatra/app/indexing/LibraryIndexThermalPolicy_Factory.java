/*
 * Builds LibraryIndexThermalPolicy objects for Dagger from a Context provider. create wraps the
 * provider, and each get call resolves a Context and passes it to newInstance, which calls the
 * constructor.
 */
package com.sysatra.app.indexing;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class LibraryIndexThermalPolicy_Factory implements Factory<LibraryIndexThermalPolicy> {
  private final Provider<Context> contextProvider;

  private LibraryIndexThermalPolicy_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public LibraryIndexThermalPolicy get() {
    // Resolves the Context on every call, not once when the factory is created.
    return newInstance(contextProvider.get());
  }

  public static LibraryIndexThermalPolicy_Factory create(Provider<Context> contextProvider) {
    return new LibraryIndexThermalPolicy_Factory(contextProvider);
  }

  public static LibraryIndexThermalPolicy newInstance(Context context) {
    return new LibraryIndexThermalPolicy(context);
  }
}
