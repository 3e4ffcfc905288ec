/*
 * Supplies KeyModule's key-set value to Dagger as a Factory<Boolean>. It has no dependencies, so
 * one shared instance is reused, and provide() returns KeyModule.provide(), which is true.
 */
package com.sysatra.feature.digitization;

import dagger.internal.Factory;

public final class ScanSaveViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static ScanSaveViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return ScanSaveViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final ScanSaveViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new ScanSaveViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
