/*
 * Supplies the true key-set flag for ProfileTabBadgeViewModel through one shared factory that
 * delegates to KeyModule.provide.
 */
package com.sysatra.feature.profile;

import dagger.internal.Factory;

public final class ProfileTabBadgeViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static ProfileTabBadgeViewModel_HiltModules_KeyModule_ProvideFactory create() {
    // Returns the single instance that the holder class creates on first access. The factory holds
    // no state between calls.
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return ProfileTabBadgeViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final ProfileTabBadgeViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new ProfileTabBadgeViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
