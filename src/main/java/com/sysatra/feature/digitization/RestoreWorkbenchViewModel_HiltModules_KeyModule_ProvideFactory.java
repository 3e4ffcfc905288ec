/*
 * Supplies KeyModule's key-set value to Dagger as a Factory<Boolean>. It has no dependencies, so
 * create() returns one lazily built shared instance, and provide() forwards to
 * KeyModule.provide(), which returns true.
 */
package com.sysatra.feature.digitization;

import dagger.internal.Factory;

public final class RestoreWorkbenchViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static RestoreWorkbenchViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return RestoreWorkbenchViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final RestoreWorkbenchViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new RestoreWorkbenchViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
