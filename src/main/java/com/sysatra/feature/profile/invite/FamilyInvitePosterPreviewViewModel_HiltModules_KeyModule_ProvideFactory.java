/*
 * Supplies the key-set flag for FamilyInvitePosterPreviewViewModel as a Dagger factory. get()
 * boxes the result of provide(), which forwards to KeyModule.provide() and so always gives true.
 * The factory keeps no state, so create() hands out one shared instance.
 */
package com.sysatra.feature.profile.invite;

import dagger.internal.Factory;

public final class FamilyInvitePosterPreviewViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static FamilyInvitePosterPreviewViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return FamilyInvitePosterPreviewViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    /**
     * Created when create() first touches the holder class; JVM class initialization creates the
     * single instance once.
     */
    static final FamilyInvitePosterPreviewViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new FamilyInvitePosterPreviewViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
