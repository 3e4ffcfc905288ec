/*
 * Builds OriginalUploadProgressStore objects through the store's no-argument constructor. A single
 * shared factory object serves every create call.
 */
package com.sysatra.feature.shared;

import dagger.internal.Factory;

public final class OriginalUploadProgressStore_Factory implements Factory<OriginalUploadProgressStore> {
  @Override
  public OriginalUploadProgressStore get() {
    return newInstance();
  }

  public static OriginalUploadProgressStore_Factory create() {
    // The holder class creates the factory on its first use and returns that same object for every
    // later call.
    return InstanceHolder.INSTANCE;
  }

  /**
   * Builds a new progress store each time it is called. Nothing here shares one store between
   * callers.
   */
  public static OriginalUploadProgressStore newInstance() {
    return new OriginalUploadProgressStore();
  }

  private static final class InstanceHolder {
    static final OriginalUploadProgressStore_Factory INSTANCE = new OriginalUploadProgressStore_Factory();
  }
}
