/*
 * Exposes KeyModule.provide as a Dagger factory for WishlistPublicViewModel's key-set entry;
 * having no dependencies, it hands out one shared instance.
 */
package com.sysatra.feature.wishlist;

import dagger.internal.Factory;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast"
})
public final class WishlistPublicViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static WishlistPublicViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return WishlistPublicViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    /**
     * The holder class loads on the first create call, giving one instance without explicit
     * locking.
     */
    static final WishlistPublicViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new WishlistPublicViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
