/*
 * Exposes KeyModule.provide as a stateless Dagger factory: create always returns the one instance
 * that InstanceHolder initialises on first use, and get boxes the constant true returned by
 * provide.
 */
package com.sysatra.feature.albums;

import dagger.internal.Factory;

public final class SinglePhotoAddToAlbumViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static SinglePhotoAddToAlbumViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return SinglePhotoAddToAlbumViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final SinglePhotoAddToAlbumViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new SinglePhotoAddToAlbumViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
