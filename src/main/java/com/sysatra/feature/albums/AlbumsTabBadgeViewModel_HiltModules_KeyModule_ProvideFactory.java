/*
 * Exposes KeyModule.provide as a Dagger factory through a lazily created singleton; get boxes the
 * boolean result, which is always true, marking the view model's key as present.
 */
package com.sysatra.feature.albums;

import dagger.internal.Factory;

public final class AlbumsTabBadgeViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static AlbumsTabBadgeViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return AlbumsTabBadgeViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final AlbumsTabBadgeViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new AlbumsTabBadgeViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
