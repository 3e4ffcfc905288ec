/*
 * Supplies the boolean from KeyModule.provide as a Dagger factory through one lazily created
 * shared instance.
 */
package com.sysatra.feature.socialpublish.memoir.ui;

import dagger.internal.Factory;

public final class CharacterSketchHistoryViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    // Boxes the primitive result of provide into a Boolean for the Factory interface.
    return provide();
  }

  public static CharacterSketchHistoryViewModel_HiltModules_KeyModule_ProvideFactory create() {
    // The holder class is initialized on first use of create, so the single instance is built once
    // and shared by all callers.
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return CharacterSketchHistoryViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final CharacterSketchHistoryViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new CharacterSketchHistoryViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
