/*
 * Supplies KeyModule's true flag as a boxed Boolean and shares one factory instance among all
 * callers.
 */
package com.sysatra.feature.socialpublish.memoir.ui;

import dagger.internal.Factory;

public final class MemoirHubViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static MemoirHubViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return MemoirHubViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The holder class is initialized on the first create() call, so INSTANCE is built once, on
   * first use.
   */
  private static final class InstanceHolder {
    static final MemoirHubViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new MemoirHubViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
