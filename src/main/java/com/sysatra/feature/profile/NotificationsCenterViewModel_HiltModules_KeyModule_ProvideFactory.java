/*
 * Adapts KeyModule.provide to a Dagger Factory of Boolean. create returns the single instance kept
 * in InstanceHolder, and get boxes the true value.
 */
package com.sysatra.feature.profile;

import dagger.internal.Factory;

public final class NotificationsCenterViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static NotificationsCenterViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return NotificationsCenterViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The singleton is built when the holder class is first loaded, which happens on the first
   * create call.
   */
  private static final class InstanceHolder {
    static final NotificationsCenterViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new NotificationsCenterViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
