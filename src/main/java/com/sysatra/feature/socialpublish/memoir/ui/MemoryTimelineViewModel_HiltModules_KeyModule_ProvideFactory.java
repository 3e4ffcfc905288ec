/*
 * Exposes KeyModule's constant true as a Factory<Boolean>; every create() call returns the same
 * shared instance.
 */
package com.sysatra.feature.socialpublish.memoir.ui;

import dagger.internal.Factory;

public final class MemoryTimelineViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    // Delegates to the static provide() and autoboxes the primitive true into a Boolean.
    return provide();
  }

  public static MemoryTimelineViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return MemoryTimelineViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * Built once, on first use.
   */
  private static final class InstanceHolder {
    static final MemoryTimelineViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new MemoryTimelineViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
