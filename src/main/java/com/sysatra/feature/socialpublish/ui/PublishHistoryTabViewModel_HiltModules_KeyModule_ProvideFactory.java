/*
 * Supplies true for the history tab view model's key-set entry through KeyModule.provide, using a
 * single shared factory.
 */
package com.sysatra.feature.socialpublish.ui;

import dagger.internal.Factory;

public final class PublishHistoryTabViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    // Autoboxing maps the primitive true to the cached Boolean.TRUE.
    return provide();
  }

  public static PublishHistoryTabViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return PublishHistoryTabViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * Loaded on the first create() call, so INSTANCE is built once and then reused.
   */
  private static final class InstanceHolder {
    static final PublishHistoryTabViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new PublishHistoryTabViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
