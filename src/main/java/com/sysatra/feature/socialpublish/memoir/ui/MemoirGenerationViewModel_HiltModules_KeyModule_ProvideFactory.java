/*
 * Exposes KeyModule.provide as a Dagger factory of Boolean, shared through one lazily created
 * instance.
 */
package com.sysatra.feature.socialpublish.memoir.ui;

import dagger.internal.Factory;

public final class MemoirGenerationViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    // Boxes the primitive result of provide into a Boolean for the Factory interface.
    return provide();
  }

  public static MemoirGenerationViewModel_HiltModules_KeyModule_ProvideFactory create() {
    // The holder class is initialized on first use, so every caller gets the same instance.
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return MemoirGenerationViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final MemoirGenerationViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new MemoirGenerationViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
