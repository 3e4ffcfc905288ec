/*
 * Turns KeyModule.provide into a Dagger Factory of Boolean. Every create call returns the same
 * lazily built instance, and get boxes the result.
 */
package com.sysatra.feature.profile;

import dagger.internal.Factory;

public final class OriginalUploadsPrivacyViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static OriginalUploadsPrivacyViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return OriginalUploadsPrivacyViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * Lazy holder: INSTANCE is created on the first create call.
   */
  private static final class InstanceHolder {
    static final OriginalUploadsPrivacyViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new OriginalUploadsPrivacyViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
