/*
 * Supplies ForegroundWorkCoordinator objects through Dagger's Factory interface; the coordinator
 * takes no dependencies, so get just calls newInstance and builds a new one each time.
 */
package com.sysatra.feature.common;

import dagger.internal.Factory;

public final class ForegroundWorkCoordinator_Factory implements Factory<ForegroundWorkCoordinator> {
  @Override
  public ForegroundWorkCoordinator get() {
    return newInstance();
  }

  public static ForegroundWorkCoordinator_Factory create() {
    // Every caller gets the same factory, because the holder class builds it once on first access.
    return InstanceHolder.INSTANCE;
  }

  public static ForegroundWorkCoordinator newInstance() {
    return new ForegroundWorkCoordinator();
  }

  private static final class InstanceHolder {
    static final ForegroundWorkCoordinator_Factory INSTANCE = new ForegroundWorkCoordinator_Factory();
  }
}
