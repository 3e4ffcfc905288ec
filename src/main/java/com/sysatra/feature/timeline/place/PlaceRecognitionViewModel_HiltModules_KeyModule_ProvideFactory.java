/*
 * Dagger factory for the KeyModule boolean entry. It takes no inputs, so create() hands out one
 * shared instance, and get() boxes the result of KeyModule.provide().
 */
package com.sysatra.feature.timeline.place;

import dagger.internal.Factory;

public final class PlaceRecognitionViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static PlaceRecognitionViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return PlaceRecognitionViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * Holder idiom: INSTANCE is made the first time create() touches this class, and JVM class
   * initialization ensures only one instance exists.
   */
  private static final class InstanceHolder {
    static final PlaceRecognitionViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new PlaceRecognitionViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
