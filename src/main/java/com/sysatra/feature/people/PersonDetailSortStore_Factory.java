/*
 * Builds a PersonDetailSortStore from a Context provider. create wraps the provider, and each get
 * resolves it and returns a new store through newInstance.
 */
package com.sysatra.feature.people;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class PersonDetailSortStore_Factory implements Factory<PersonDetailSortStore> {
  private final Provider<Context> contextProvider;

  private PersonDetailSortStore_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public PersonDetailSortStore get() {
    // Resolves the Context per call; each call yields a separate store unless the binding is
    // scoped.
    return newInstance(contextProvider.get());
  }

  public static PersonDetailSortStore_Factory create(Provider<Context> contextProvider) {
    return new PersonDetailSortStore_Factory(contextProvider);
  }

  public static PersonDetailSortStore newInstance(Context context) {
    return new PersonDetailSortStore(context);
  }
}
