/*
 * Supplies PlaceCoverageStore objects through Dagger's Factory interface; get calls newInstance,
 * which builds a new store with no arguments.
 */
package com.sysatra.feature.common;

import dagger.internal.Factory;

public final class PlaceCoverageStore_Factory implements Factory<PlaceCoverageStore> {
  @Override
  public PlaceCoverageStore get() {
    return newInstance();
  }

  public static PlaceCoverageStore_Factory create() {
    // Each caller gets the same factory, built when the holder class is first used.
    return InstanceHolder.INSTANCE;
  }

  public static PlaceCoverageStore newInstance() {
    return new PlaceCoverageStore();
  }

  private static final class InstanceHolder {
    static final PlaceCoverageStore_Factory INSTANCE = new PlaceCoverageStore_Factory();
  }
}
