/*
 * Exposes KeyModule.provide() as a Factory<Boolean> and shares one instance of it through a holder
 * class.
 */
package com.sysatra.feature.wishlist;

import dagger.internal.Factory;

public final class WishlistExportPreviewViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  /**
   * The holder class is initialized on first access, so JVM class initialization creates the
   * single instance lazily and thread-safely.
   */
  public static WishlistExportPreviewViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return WishlistExportPreviewViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final WishlistExportPreviewViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new WishlistExportPreviewViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
