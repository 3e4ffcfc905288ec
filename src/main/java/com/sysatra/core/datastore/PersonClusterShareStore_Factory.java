/*
 * Supplies PersonClusterShareStore objects through Dagger's Factory contract. Each get consults
 * the Context provider handed to create, and the Context it returns goes through newInstance into
 * the store constructor.
 */
package com.sysatra.core.datastore;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class PersonClusterShareStore_Factory implements Factory<PersonClusterShareStore> {
  private final Provider<Context> contextProvider;

  private PersonClusterShareStore_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public PersonClusterShareStore get() {
    // Returns a new store per call, so any reuse of one store has to be arranged outside this
    // factory.
    return newInstance(contextProvider.get());
  }

  public static PersonClusterShareStore_Factory create(Provider<Context> contextProvider) {
    return new PersonClusterShareStore_Factory(contextProvider);
  }

  public static PersonClusterShareStore newInstance(Context context) {
    return new PersonClusterShareStore(context);
  }
}
