/*
 * Serves KeyModule.provide() as a Factory<Boolean>, reusing one instance created in a holder
 * class.
 */
package com.sysatra.feature.wishlist;

import dagger.internal.Factory;

public final class WishlistHomeViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  /**
   * The holder initializes only on first access, giving lazy, thread-safe creation of the single
   * instance.
   */
  public static WishlistHomeViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return WishlistHomeViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final WishlistHomeViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new WishlistHomeViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
