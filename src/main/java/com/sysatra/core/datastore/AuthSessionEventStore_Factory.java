/*
 * Dagger factory that builds AuthSessionEventStore from a Context provider.
 */
package com.sysatra.core.datastore;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast"
})
public final class AuthSessionEventStore_Factory implements Factory<AuthSessionEventStore> {
  private final Provider<Context> contextProvider;

  private AuthSessionEventStore_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public AuthSessionEventStore get() {
    // Returns a new AuthSessionEventStore on each call; the factory keeps no instance.
    return newInstance(contextProvider.get());
  }

  public static AuthSessionEventStore_Factory create(Provider<Context> contextProvider) {
    return new AuthSessionEventStore_Factory(contextProvider);
  }

  public static AuthSessionEventStore newInstance(Context context) {
    return new AuthSessionEventStore(context);
  }
}
