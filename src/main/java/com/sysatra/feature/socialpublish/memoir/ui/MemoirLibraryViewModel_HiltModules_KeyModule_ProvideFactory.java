/*
 * Exposes KeyModule's constant true as a Factory<Boolean> and shares one factory instance across
 * every create() call.
 */
package com.sysatra.feature.socialpublish.memoir.ui;

import dagger.internal.Factory;

public final class MemoirLibraryViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    // provide() returns a primitive boolean, which is autoboxed to Boolean here.
    return provide();
  }

  public static MemoirLibraryViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return MemoirLibraryViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * Holder class initialized lazily.
   */
  private static final class InstanceHolder {
    static final MemoirLibraryViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new MemoirLibraryViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
