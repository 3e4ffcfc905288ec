/*
 * Exposes KeyModule.provide as a Dagger Factory<Boolean> whose get always returns a boxed true.
 */
package com.sysatra.feature.timeline;

import dagger.internal.Factory;

public final class PhotoInfoViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static PhotoInfoViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return PhotoInfoViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * Holder idiom: the single shared factory is created on the first call to create, and JVM class
   * initialization makes that creation thread-safe.
   */
  private static final class InstanceHolder {
    static final PhotoInfoViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new PhotoInfoViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
