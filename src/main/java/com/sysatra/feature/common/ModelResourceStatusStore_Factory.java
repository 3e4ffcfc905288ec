/*
 * Supplies ModelResourceStatusStore objects through Dagger's Factory interface; with no
 * dependencies, get calls newInstance and builds a new store on each call.
 */
package com.sysatra.feature.common;

import dagger.internal.Factory;

public final class ModelResourceStatusStore_Factory implements Factory<ModelResourceStatusStore> {
  @Override
  public ModelResourceStatusStore get() {
    return newInstance();
  }

  public static ModelResourceStatusStore_Factory create() {
    // Every caller gets the same factory object, built once when the holder class is first used.
    return InstanceHolder.INSTANCE;
  }

  public static ModelResourceStatusStore newInstance() {
    return new ModelResourceStatusStore();
  }

  private static final class InstanceHolder {
    static final ModelResourceStatusStore_Factory INSTANCE = new ModelResourceStatusStore_Factory();
  }
}
