/*
 * Supplies ClosedEyesDetector objects through Dagger. With no dependencies, the factory itself is
 * one lazily created shared instance, but each get() returns a new detector.
 */
package com.sysatra.app.indexing;

import dagger.internal.Factory;

public final class ClosedEyesDetector_Factory implements Factory<ClosedEyesDetector> {
  @Override
  public ClosedEyesDetector get() {
    return newInstance();
  }

  public static ClosedEyesDetector_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static ClosedEyesDetector newInstance() {
    return new ClosedEyesDetector();
  }

  private static final class InstanceHolder {
    static final ClosedEyesDetector_Factory INSTANCE = new ClosedEyesDetector_Factory();
  }
}
