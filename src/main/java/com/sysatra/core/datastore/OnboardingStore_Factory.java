/*
 * Creates OnboardingStore objects from a Context provider: create wraps the provider, get takes a
 * Context from it, and newInstance passes that Context to the store constructor.
 */
package com.sysatra.core.datastore;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class OnboardingStore_Factory implements Factory<OnboardingStore> {
  private final Provider<Context> contextProvider;

  private OnboardingStore_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public OnboardingStore get() {
    return newInstance(contextProvider.get());
  }

  public static OnboardingStore_Factory create(Provider<Context> contextProvider) {
    return new OnboardingStore_Factory(contextProvider);
  }

  /**
   * Static, so it also serves callers that hold a Context but no provider.
   */
  public static OnboardingStore newInstance(Context context) {
    return new OnboardingStore(context);
  }
}
