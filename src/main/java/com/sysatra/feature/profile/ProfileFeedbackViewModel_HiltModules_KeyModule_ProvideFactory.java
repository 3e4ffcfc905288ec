/*
 * Provides the true key-set flag for ProfileFeedbackViewModel through one shared factory that
 * delegates to KeyModule.provide.
 */
package com.sysatra.feature.profile;

import dagger.internal.Factory;

public final class ProfileFeedbackViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static ProfileFeedbackViewModel_HiltModules_KeyModule_ProvideFactory create() {
    // Returns the single instance that the holder class builds when it is first accessed. No
    // per-call state exists.
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return ProfileFeedbackViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final ProfileFeedbackViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new ProfileFeedbackViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
