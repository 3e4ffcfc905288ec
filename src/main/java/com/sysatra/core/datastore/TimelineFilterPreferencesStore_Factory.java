/*
 * Produces TimelineFilterPreferencesStore objects. The Context provider given to create is read on
 * every get, and the Context it yields is handed to newInstance, which calls the store
 * constructor.
 */
package com.sysatra.core.datastore;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class TimelineFilterPreferencesStore_Factory implements Factory<TimelineFilterPreferencesStore> {
  /**
   * Held as a provider rather than a Context, so a Context is fetched only when a store is
   * actually requested.
   */
  private final Provider<Context> contextProvider;

  private TimelineFilterPreferencesStore_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public TimelineFilterPreferencesStore get() {
    return newInstance(contextProvider.get());
  }

  public static TimelineFilterPreferencesStore_Factory create(Provider<Context> contextProvider) {
    return new TimelineFilterPreferencesStore_Factory(contextProvider);
  }

  public static TimelineFilterPreferencesStore newInstance(Context context) {
    return new TimelineFilterPreferencesStore(context);
  }
}
