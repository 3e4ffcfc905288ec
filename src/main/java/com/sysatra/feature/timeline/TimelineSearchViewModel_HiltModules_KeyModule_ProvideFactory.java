/*
 * Exposes KeyModule.provide as a Factory<Boolean>. create always returns the one shared instance
 * held in InstanceHolder, which the JVM initializes on first use.
 */
package com.sysatra.feature.timeline;

import dagger.internal.Factory;

public final class TimelineSearchViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    // Autoboxes the constant true on each call.
    return provide();
  }

  public static TimelineSearchViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return TimelineSearchViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final TimelineSearchViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new TimelineSearchViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
