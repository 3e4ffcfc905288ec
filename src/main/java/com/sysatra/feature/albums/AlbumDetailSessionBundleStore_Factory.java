/*
 * Hands Dagger AlbumDetailSessionBundleStore objects that need no dependencies. create() always
 * returns the one factory held in InstanceHolder, and get() constructs a fresh store each time.
 */
package com.sysatra.feature.albums;

import dagger.internal.Factory;

public final class AlbumDetailSessionBundleStore_Factory implements Factory<AlbumDetailSessionBundleStore> {
  @Override
  public AlbumDetailSessionBundleStore get() {
    return newInstance();
  }

  public static AlbumDetailSessionBundleStore_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static AlbumDetailSessionBundleStore newInstance() {
    return new AlbumDetailSessionBundleStore();
  }

  private static final class InstanceHolder {
    static final AlbumDetailSessionBundleStore_Factory INSTANCE = new AlbumDetailSessionBundleStore_Factory();
  }
}
