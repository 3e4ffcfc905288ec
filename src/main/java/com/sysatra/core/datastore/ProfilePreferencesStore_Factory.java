/*
 * Builds ProfilePreferencesStore objects for Dagger by combining the Context provider passed to
 * create with the store's constructor, called through newInstance.
 */
package com.sysatra.core.datastore;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class ProfilePreferencesStore_Factory implements Factory<ProfilePreferencesStore> {
  private final Provider<Context> contextProvider;

  private ProfilePreferencesStore_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public ProfilePreferencesStore get() {
    // The provider is asked for a Context on every call, and each call returns a distinct store
    // rather than a cached one.
    return newInstance(contextProvider.get());
  }

  public static ProfilePreferencesStore_Factory create(Provider<Context> contextProvider) {
    return new ProfilePreferencesStore_Factory(contextProvider);
  }

  public static ProfilePreferencesStore newInstance(Context context) {
    return new ProfilePreferencesStore(context);
  }
}
