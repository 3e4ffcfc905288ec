/*
 * Supplies ShareUploadInflightStore objects through Dagger's Factory interface; with no
 * dependencies, get calls newInstance and builds a new store each time.
 */
package com.sysatra.feature.common;

import dagger.internal.Factory;

public final class ShareUploadInflightStore_Factory implements Factory<ShareUploadInflightStore> {
  @Override
  public ShareUploadInflightStore get() {
    return newInstance();
  }

  public static ShareUploadInflightStore_Factory create() {
    // Every caller gets the same factory object, which the holder class builds once on first
    // access.
    return InstanceHolder.INSTANCE;
  }

  public static ShareUploadInflightStore newInstance() {
    return new ShareUploadInflightStore();
  }

  private static final class InstanceHolder {
    static final ShareUploadInflightStore_Factory INSTANCE = new ShareUploadInflightStore_Factory();
  }
}
