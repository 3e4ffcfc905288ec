/*
 * Supplies the constant key-set value from KeyModule.provide() through one shared factory
 * instance, and get() boxes it to Boolean.
 */
package com.sysatra.feature.albums;

import dagger.internal.Factory;

public final class AlbumAddPhotosViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static AlbumAddPhotosViewModel_HiltModules_KeyModule_ProvideFactory create() {
    // The factory holds no state, so every caller receives the same holder instance.
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return AlbumAddPhotosViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final AlbumAddPhotosViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new AlbumAddPhotosViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
