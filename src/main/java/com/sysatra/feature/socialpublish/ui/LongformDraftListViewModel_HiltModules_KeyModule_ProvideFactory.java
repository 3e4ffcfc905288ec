/*
 * Exposes KeyModule.provide() to Dagger as a stateless Factory whose get() always returns true,
 * boxed.
 */
package com.sysatra.feature.socialpublish.ui;

import dagger.internal.Factory;

public final class LongformDraftListViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static LongformDraftListViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return LongformDraftListViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The holder class is initialized on the first create() call, so one shared instance is built
   * lazily and reused.
   */
  private static final class InstanceHolder {
    static final LongformDraftListViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new LongformDraftListViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
