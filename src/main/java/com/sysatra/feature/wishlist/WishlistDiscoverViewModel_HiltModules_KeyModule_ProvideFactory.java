package com.sysatra.feature.wishlist;

import dagger.internal.Factory;

/**
 * Supplies the discover view model's key-set value by forwarding to KeyModule.provide, which
 * returns true. create always returns one shared instance from a holder class that is initialised
 * on first access.
 */
public final class WishlistDiscoverViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static WishlistDiscoverViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return WishlistDiscoverViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final WishlistDiscoverViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new WishlistDiscoverViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
