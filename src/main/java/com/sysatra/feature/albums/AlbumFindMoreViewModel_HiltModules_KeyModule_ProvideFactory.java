/*
 * Exposes KeyModule.provide() as a Dagger Factory<Boolean> so that the key-set entry for
 * AlbumFindMoreViewModel can be supplied. create() returns one shared instance, and get() boxes
 * the constant true result.
 */
package com.sysatra.feature.albums;

import dagger.internal.Factory;

public final class AlbumFindMoreViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static AlbumFindMoreViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return AlbumFindMoreViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final AlbumFindMoreViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new AlbumFindMoreViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
