/*
 * Builds TimelineSnapshotStore from a provider of LibraryIndexBatchEventBus. get fetches the bus
 * and passes it to the constructor through newInstance, producing a new store on each call.
 */
package com.sysatra.feature.timeline;

import com.sysatra.core.datastore.LibraryIndexBatchEventBus;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class TimelineSnapshotStore_Factory implements Factory<TimelineSnapshotStore> {
  private final Provider<LibraryIndexBatchEventBus> batchEventBusProvider;

  private TimelineSnapshotStore_Factory(
      Provider<LibraryIndexBatchEventBus> batchEventBusProvider) {
    this.batchEventBusProvider = batchEventBusProvider;
  }

  @Override
  public TimelineSnapshotStore get() {
    // Whether stores built on separate calls share one bus depends on how the bus provider is
    // scoped; this factory keeps no instance of its own.
    return newInstance(batchEventBusProvider.get());
  }

  public static TimelineSnapshotStore_Factory create(
      Provider<LibraryIndexBatchEventBus> batchEventBusProvider) {
    return new TimelineSnapshotStore_Factory(batchEventBusProvider);
  }

  public static TimelineSnapshotStore newInstance(LibraryIndexBatchEventBus batchEventBus) {
    return new TimelineSnapshotStore(batchEventBus);
  }
}
