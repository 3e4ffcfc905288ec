/*
 * Dagger factory for KeyModule's key-set entry. get and the static provide both delegate to
 * KeyModule.provide, so they return true. create hands out one shared instance held in
 * InstanceHolder.
 */
package com.sysatra.feature.profile;

import dagger.internal.Factory;

public final class CustomGroupDetailViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static CustomGroupDetailViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return CustomGroupDetailViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * JVM class initialization creates INSTANCE once, on the first create call, with no explicit
   * locking.
   */
  private static final class InstanceHolder {
    static final CustomGroupDetailViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new CustomGroupDetailViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
