/*
 * Supplies the key-set entry for WishlistContributionViewModel by delegating to KeyModule.provide,
 * which returns true. create always hands back one shared instance kept in a holder class, which
 * the language initialises only on first access.
 */
package com.sysatra.feature.wishlist;

import dagger.internal.Factory;

public final class WishlistContributionViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static WishlistContributionViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return WishlistContributionViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final WishlistContributionViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new WishlistContributionViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
