/*
 * Builds TimelineRecentSearchPreferencesStore objects for Dagger. create wraps a Context provider,
 * get fetches a Context from it on each call, and newInstance passes that Context to the store
 * constructor.
 */
package com.sysatra.core.datastore;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class TimelineRecentSearchPreferencesStore_Factory implements Factory<TimelineRecentSearchPreferencesStore> {
  private final Provider<Context> contextProvider;

  private TimelineRecentSearchPreferencesStore_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public TimelineRecentSearchPreferencesStore get() {
    // Returns a distinct store each time, never a cached one.
    return newInstance(contextProvider.get());
  }

  public static TimelineRecentSearchPreferencesStore_Factory create(
      Provider<Context> contextProvider) {
    return new TimelineRecentSearchPreferencesStore_Factory(contextProvider);
  }

  /**
   * Static entry point that skips the provider when a Context is already available.
   */
  public static TimelineRecentSearchPreferencesStore newInstance(Context context) {
    return new TimelineRecentSearchPreferencesStore(context);
  }
}
