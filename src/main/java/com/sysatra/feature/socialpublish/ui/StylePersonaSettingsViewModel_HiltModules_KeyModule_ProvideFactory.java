/*
 * Supplies the KeyModule key-set value by delegating to KeyModule.provide, so it always yields
 * true.
 */
package com.sysatra.feature.socialpublish.ui;

import dagger.internal.Factory;

@SuppressWarnings({
    "unchecked",
    "cast",
    "deprecation",
    "nullness:initialization.field.uninitialized"
})
public final class StylePersonaSettingsViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  // Boxes the primitive result from provide to meet the Factory contract.
  @Override
  public Boolean get() {
    return provide();
  }

  // Returns one shared instance that is created on the first call. The holder class is initialised
  // lazily, and JVM class initialisation makes that creation thread-safe.
  public static StylePersonaSettingsViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return StylePersonaSettingsViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final StylePersonaSettingsViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new StylePersonaSettingsViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
