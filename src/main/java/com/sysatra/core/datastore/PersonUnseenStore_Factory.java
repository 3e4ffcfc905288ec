/*
 * Produces PersonUnseenStore objects: get requests a Context from the provider captured by create
 * and feeds it to newInstance, which calls the constructor.
 */
package com.sysatra.core.datastore;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class PersonUnseenStore_Factory implements Factory<PersonUnseenStore> {
  private final Provider<Context> contextProvider;

  /**
   * Private, so create is the only way to obtain this factory, and each create call makes a
   * separate one.
   */
  private PersonUnseenStore_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public PersonUnseenStore get() {
    return newInstance(contextProvider.get());
  }

  public static PersonUnseenStore_Factory create(Provider<Context> contextProvider) {
    return new PersonUnseenStore_Factory(contextProvider);
  }

  public static PersonUnseenStore newInstance(Context context) {
    return new PersonUnseenStore(context);
  }
}
