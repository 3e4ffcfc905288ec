/*
 * Wraps a Context provider so Dagger can build TimelineChipCountsMetaStore; each get asks the
 * provider for the Context and constructs a new store with it.
 */
package com.sysatra.feature.timeline;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class TimelineChipCountsMetaStore_Factory implements Factory<TimelineChipCountsMetaStore> {
  private final Provider<Context> contextProvider;

  private TimelineChipCountsMetaStore_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public TimelineChipCountsMetaStore get() {
    return newInstance(contextProvider.get());
  }

  public static TimelineChipCountsMetaStore_Factory create(Provider<Context> contextProvider) {
    return new TimelineChipCountsMetaStore_Factory(contextProvider);
  }

  public static TimelineChipCountsMetaStore newInstance(Context context) {
    // The Context is passed on unchanged; which Context it is depends on whoever binds the Context
    // provider.
    return new TimelineChipCountsMetaStore(context);
  }
}
