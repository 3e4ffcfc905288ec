/*
 * Supplies the constant true value stored under ProfileFeedbackListViewModel's key-set entry. One
 * shared instance of this factory forwards each request to the module's provide method.
 */
package com.sysatra.feature.profile;

import dagger.internal.Factory;

public final class ProfileFeedbackListViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static ProfileFeedbackListViewModel_HiltModules_KeyModule_ProvideFactory create() {
    // Every call returns the same instance. The holder class is initialised on first use, and the
    // factory keeps no state.
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return ProfileFeedbackListViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final ProfileFeedbackListViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new ProfileFeedbackListViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
