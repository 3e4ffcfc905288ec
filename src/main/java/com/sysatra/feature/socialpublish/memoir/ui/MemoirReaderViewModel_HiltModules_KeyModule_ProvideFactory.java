/*
 * Exposes KeyModule's constant true as a Factory<Boolean>; every create() call returns the same
 * shared instance.
 */
package com.sysatra.feature.socialpublish.memoir.ui;

import dagger.internal.Factory;

public final class MemoirReaderViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static MemoirReaderViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return MemoirReaderViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * JVM class loading builds INSTANCE once, when create() first uses this holder.
   */
  private static final class InstanceHolder {
    static final MemoirReaderViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new MemoirReaderViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
