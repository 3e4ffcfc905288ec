/*
 * Wraps KeyModule.provide in a Dagger Factory of Boolean. create always returns the one shared
 * instance from InstanceHolder.
 */
package com.sysatra.feature.profile;

import dagger.internal.Factory;

public final class LoginMethodsViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static LoginMethodsViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return LoginMethodsViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The holder class defers creating the singleton until create first reads it.
   */
  private static final class InstanceHolder {
    static final LoginMethodsViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new LoginMethodsViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
