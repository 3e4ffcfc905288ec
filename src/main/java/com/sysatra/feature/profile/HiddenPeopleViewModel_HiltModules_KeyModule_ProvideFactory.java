/*
 * Dagger factory for KeyModule's key-set value. get and provide both forward to KeyModule.provide,
 * returning true. create always returns the one shared instance held in InstanceHolder.
 */
package com.sysatra.feature.profile;

import dagger.internal.Factory;

public final class HiddenPeopleViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static HiddenPeopleViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return HiddenPeopleViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * Lazy holder: INSTANCE is built when create first touches this class.
   */
  private static final class InstanceHolder {
    static final HiddenPeopleViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new HiddenPeopleViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
