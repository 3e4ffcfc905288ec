/*
 * Yields true for the material library view model's key-set entry via KeyModule.provide, from one
 * shared factory instance.
 */
package com.sysatra.feature.socialpublish.ui;

import dagger.internal.Factory;

public final class PublishMaterialLibraryViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    // The primitive true is autoboxed to the cached Boolean.TRUE.
    return provide();
  }

  public static PublishMaterialLibraryViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return PublishMaterialLibraryViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * Class initialization on the first create() call builds INSTANCE once for all callers.
   */
  private static final class InstanceHolder {
    static final PublishMaterialLibraryViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new PublishMaterialLibraryViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
