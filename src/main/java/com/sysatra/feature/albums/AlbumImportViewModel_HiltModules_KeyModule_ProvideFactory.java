/*
 * Exposes KeyModule.provide() as a Dagger Factory<Boolean> so that the key-set entry for
 * AlbumImportViewModel can be supplied. create() returns one shared instance, and get() boxes the
 * constant true result.
 */
package com.sysatra.feature.albums;

import dagger.internal.Factory;

public final class AlbumImportViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static AlbumImportViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return AlbumImportViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final AlbumImportViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new AlbumImportViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
