/*
 * Exposes KeyModule.provide as a stateless Dagger factory: create always returns the single
 * instance held lazily in InstanceHolder, and get boxes the constant true that provide returns.
 */
package com.sysatra.feature.albums;

import dagger.internal.Factory;

public final class ReactionDanmakuViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static ReactionDanmakuViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return ReactionDanmakuViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final ReactionDanmakuViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new ReactionDanmakuViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
