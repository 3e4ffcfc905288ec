/*
 * Supplies the true key-set flag for ProfileInboxViewModel. One shared factory object forwards
 * each request to KeyModule.provide.
 */
package com.sysatra.feature.profile;

import dagger.internal.Factory;

public final class ProfileInboxViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static ProfileInboxViewModel_HiltModules_KeyModule_ProvideFactory create() {
    // The instance is created once, when InstanceHolder is first touched, and is returned on every
    // call since it carries no state.
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return ProfileInboxViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final ProfileInboxViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new ProfileInboxViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
