/*
 * Supplies AlbumDetailPersonFilterIndexStore instances to Dagger through a factory with no
 * dependencies. create() hands out a single shared factory object, while get() and newInstance()
 * build a new store on each call.
 */
package com.sysatra.feature.albums;

import dagger.internal.Factory;

public final class AlbumDetailPersonFilterIndexStore_Factory implements Factory<AlbumDetailPersonFilterIndexStore> {
  @Override
  public AlbumDetailPersonFilterIndexStore get() {
    return newInstance();
  }

  public static AlbumDetailPersonFilterIndexStore_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static AlbumDetailPersonFilterIndexStore newInstance() {
    return new AlbumDetailPersonFilterIndexStore();
  }

  /**
   * Java initializes this holder only when INSTANCE is first read, so the shared factory is
   * created on the first create() call and exactly once.
   */
  private static final class InstanceHolder {
    static final AlbumDetailPersonFilterIndexStore_Factory INSTANCE = new AlbumDetailPersonFilterIndexStore_Factory();
  }
}
