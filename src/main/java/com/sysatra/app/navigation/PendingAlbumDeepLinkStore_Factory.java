/*
 * Supplies PendingAlbumDeepLinkStore objects, which need no dependencies.
 */
package com.sysatra.app.navigation;

import dagger.internal.Factory;

public final class PendingAlbumDeepLinkStore_Factory implements Factory<PendingAlbumDeepLinkStore> {
  @Override
  public PendingAlbumDeepLinkStore get() {
    return newInstance();
  }

  public static PendingAlbumDeepLinkStore_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static PendingAlbumDeepLinkStore newInstance() {
    return new PendingAlbumDeepLinkStore();
  }

  /**
   * The holder class lets the JVM create the single shared factory once, on the first create()
   * call, without locking. get() still builds a new store each time.
   */
  private static final class InstanceHolder {
    static final PendingAlbumDeepLinkStore_Factory INSTANCE = new PendingAlbumDeepLinkStore_Factory();
  }
}
