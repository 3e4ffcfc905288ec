/*
 * Exposes KeyModule's constant true as a Dagger Factory and shares a single stateless instance
 * through a holder class.
 */
package com.sysatra.feature.wishlist;

import dagger.internal.Factory;

public final class WishlistNotInterestedViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    // Autoboxes the primitive true from provide into a Boolean.
    return provide();
  }

  public static WishlistNotInterestedViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return WishlistNotInterestedViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The JVM builds INSTANCE once, on first access, so create needs no locking.
   */
  private static final class InstanceHolder {
    static final WishlistNotInterestedViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new WishlistNotInterestedViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
