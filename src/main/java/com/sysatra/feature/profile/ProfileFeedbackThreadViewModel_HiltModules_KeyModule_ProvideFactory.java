/*
 * Supplies the constant true flag for ProfileFeedbackThreadViewModel's key-set entry. A single
 * shared factory instance forwards each request to KeyModule.provide.
 */
package com.sysatra.feature.profile;

import dagger.internal.Factory;

public final class ProfileFeedbackThreadViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static ProfileFeedbackThreadViewModel_HiltModules_KeyModule_ProvideFactory create() {
    // The holder idiom creates the instance once, on first access, and hands out that same
    // stateless object on every call.
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return ProfileFeedbackThreadViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final ProfileFeedbackThreadViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new ProfileFeedbackThreadViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
