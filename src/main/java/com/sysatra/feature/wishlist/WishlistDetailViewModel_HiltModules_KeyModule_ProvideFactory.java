package com.sysatra.feature.wishlist;

import dagger.internal.Factory;

/**
 * Provides the detail view model's key-set flag by forwarding to KeyModule.provide, which always
 * returns true. create returns one shared instance created when the holder class is first touched.
 */
public final class WishlistDetailViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static WishlistDetailViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return WishlistDetailViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final WishlistDetailViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new WishlistDetailViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
