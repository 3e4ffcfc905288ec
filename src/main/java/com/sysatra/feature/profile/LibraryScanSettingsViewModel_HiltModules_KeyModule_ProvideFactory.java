/*
 * Exposes KeyModule.provide as a Dagger Factory of Boolean. create hands out one shared instance
 * held by InstanceHolder, and get boxes the true result.
 */
package com.sysatra.feature.profile;

import dagger.internal.Factory;

public final class LibraryScanSettingsViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static LibraryScanSettingsViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return LibraryScanSettingsViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The nested holder is initialised only when create first reads INSTANCE, so the singleton is
   * built lazily.
   */
  private static final class InstanceHolder {
    static final LibraryScanSettingsViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new LibraryScanSettingsViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
