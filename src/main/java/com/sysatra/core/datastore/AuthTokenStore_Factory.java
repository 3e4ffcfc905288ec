/*
 * Dagger factory that builds AuthTokenStore from a Context provider.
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
public final class AuthTokenStore_Factory implements Factory<AuthTokenStore> {
  private final Provider<Context> contextProvider;

  private AuthTokenStore_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public AuthTokenStore get() {
    // The Context is taken from the provider at call time, and each call returns a new store.
    return newInstance(contextProvider.get());
  }

  public static AuthTokenStore_Factory create(Provider<Context> contextProvider) {
    return new AuthTokenStore_Factory(contextProvider);
  }

  public static AuthTokenStore newInstance(Context context) {
    return new AuthTokenStore(context);
  }
}
