/*
 * Dagger factory for KeyModule's key-set value. get and provide both forward to KeyModule.provide,
 * returning true. create returns a single shared instance from InstanceHolder.
 */
package com.sysatra.feature.profile;

import dagger.internal.Factory;

public final class FamilyHomeViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static FamilyHomeViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return FamilyHomeViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * Lazy holder: INSTANCE is built when create first touches this class.
   */
  private static final class InstanceHolder {
    static final FamilyHomeViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new FamilyHomeViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
