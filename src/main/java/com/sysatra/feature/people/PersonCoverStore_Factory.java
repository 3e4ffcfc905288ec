/*
 * Builds a PersonCoverStore from a single Context provider. create wraps the provider, and each
 * get resolves the Context and constructs a new store through newInstance.
 */
package com.sysatra.feature.people;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class PersonCoverStore_Factory implements Factory<PersonCoverStore> {
  private final Provider<Context> contextProvider;

  private PersonCoverStore_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public PersonCoverStore get() {
    // The Context is fetched on each call, never cached by the factory.
    return newInstance(contextProvider.get());
  }

  public static PersonCoverStore_Factory create(Provider<Context> contextProvider) {
    return new PersonCoverStore_Factory(contextProvider);
  }

  public static PersonCoverStore newInstance(Context context) {
    return new PersonCoverStore(context);
  }
}
