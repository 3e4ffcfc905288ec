/*
 * Supplies the key-set flag for RebindPhoneViewModel as a Dagger factory. get() boxes the result
 * of provide(), which forwards to KeyModule.provide() and so always yields true. The factory holds
 * no state, so create() returns one shared instance.
 */
package com.sysatra.feature.profile;

import dagger.internal.Factory;

public final class RebindPhoneViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static RebindPhoneViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return RebindPhoneViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    /**
     * The holder is initialized on the first call to create(). JVM class initialization makes that
     * creation lazy and runs it once.
     */
    static final RebindPhoneViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new RebindPhoneViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
