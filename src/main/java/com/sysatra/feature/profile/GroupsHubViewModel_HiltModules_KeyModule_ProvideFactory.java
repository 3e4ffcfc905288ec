/*
 * Dagger factory for KeyModule's key-set value. get and provide both forward to KeyModule.provide,
 * returning true. create returns a single shared instance from InstanceHolder.
 */
package com.sysatra.feature.profile;

import dagger.internal.Factory;

public final class GroupsHubViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static GroupsHubViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return GroupsHubViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * Lazy holder: INSTANCE is built when create first touches this class.
   */
  private static final class InstanceHolder {
    static final GroupsHubViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new GroupsHubViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
