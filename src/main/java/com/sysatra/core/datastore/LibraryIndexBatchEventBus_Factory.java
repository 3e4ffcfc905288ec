/*
 * Supplies LibraryIndexBatchEventBus objects, which need no dependencies, so one factory object is
 * shared while each get still builds a new bus.
 */
package com.sysatra.core.datastore;

import dagger.internal.Factory;

public final class LibraryIndexBatchEventBus_Factory implements Factory<LibraryIndexBatchEventBus> {
  @Override
  public LibraryIndexBatchEventBus get() {
    return newInstance();
  }

  public static LibraryIndexBatchEventBus_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static LibraryIndexBatchEventBus newInstance() {
    return new LibraryIndexBatchEventBus();
  }

  /**
   * The JVM initializes this holder, and so the shared factory, only on the first create call.
   */
  private static final class InstanceHolder {
    static final LibraryIndexBatchEventBus_Factory INSTANCE = new LibraryIndexBatchEventBus_Factory();
  }
}
