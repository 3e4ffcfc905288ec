/*
 * Supplies the boolean marker from KeyModule through Dagger's Factory. create returns one shared
 * instance, which the JVM builds on first use of InstanceHolder, and get() delegates to
 * KeyModule.provide on every call.
 */
package com.sysatra.feature.shared;

import dagger.internal.Factory;

public final class SharedAlbumsViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static SharedAlbumsViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return SharedAlbumsViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final SharedAlbumsViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new SharedAlbumsViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
