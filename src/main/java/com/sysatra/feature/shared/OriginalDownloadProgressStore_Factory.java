/*
 * Creates OriginalDownloadProgressStore, which needs no dependencies. create() hands back a single
 * factory kept in InstanceHolder and initialised on first use, and each get() makes a fresh store.
 */
package com.sysatra.feature.shared;

import dagger.internal.Factory;

public final class OriginalDownloadProgressStore_Factory implements Factory<OriginalDownloadProgressStore> {
  @Override
  public OriginalDownloadProgressStore get() {
    return newInstance();
  }

  public static OriginalDownloadProgressStore_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static OriginalDownloadProgressStore newInstance() {
    return new OriginalDownloadProgressStore();
  }

  private static final class InstanceHolder {
    static final OriginalDownloadProgressStore_Factory INSTANCE = new OriginalDownloadProgressStore_Factory();
  }
}
