/*
 * Supplies the KeyModule marker as a Factory through one shared instance, and get() boxes the true
 * from KeyModule.provide().
 */
package com.sysatra.feature.timeline;

import dagger.internal.Factory;

public final class PhotoCaptureDateViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static PhotoCaptureDateViewModel_HiltModules_KeyModule_ProvideFactory create() {
    // The holder class is initialized on first access, so INSTANCE is built once, on the first
    // create() call.
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return PhotoCaptureDateViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final PhotoCaptureDateViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new PhotoCaptureDateViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
