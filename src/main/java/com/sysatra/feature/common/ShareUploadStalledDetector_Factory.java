/*
 * Supplies ShareUploadStalledDetector objects through Dagger's Factory interface; with no
 * dependencies, get calls newInstance and builds a new detector each time.
 */
package com.sysatra.feature.common;

import dagger.internal.Factory;

public final class ShareUploadStalledDetector_Factory implements Factory<ShareUploadStalledDetector> {
  @Override
  public ShareUploadStalledDetector get() {
    return newInstance();
  }

  public static ShareUploadStalledDetector_Factory create() {
    // Every caller gets the same factory object, built once when the holder class is first used.
    return InstanceHolder.INSTANCE;
  }

  public static ShareUploadStalledDetector newInstance() {
    return new ShareUploadStalledDetector();
  }

  private static final class InstanceHolder {
    static final ShareUploadStalledDetector_Factory INSTANCE = new ShareUploadStalledDetector_Factory();
  }
}
