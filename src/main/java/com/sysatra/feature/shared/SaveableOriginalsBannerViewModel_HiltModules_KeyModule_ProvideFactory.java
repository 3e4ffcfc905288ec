/*
 * Exposes KeyModule.provide as a Factory. get boxes the constant true into a Boolean, and create
 * returns one shared instance, which is built when the InstanceHolder class is first used.
 */
package com.sysatra.feature.shared;

import dagger.internal.Factory;

public final class SaveableOriginalsBannerViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static SaveableOriginalsBannerViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return SaveableOriginalsBannerViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final SaveableOriginalsBannerViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new SaveableOriginalsBannerViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
