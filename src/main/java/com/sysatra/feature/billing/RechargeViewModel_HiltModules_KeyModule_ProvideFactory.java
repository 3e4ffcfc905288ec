/*
 * Wraps KeyModule.provide() as a Dagger Factory<Boolean> and shares a single instance of it.
 */
package com.sysatra.feature.billing;

import dagger.internal.Factory;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast"
})
public final class RechargeViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  // The holder class is first loaded on this call, so the instance is built lazily and at most
  // once by JVM class initialization.
  public static RechargeViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  // Delegates to the module method, which always returns true.
  public static boolean provide() {
    return RechargeViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final RechargeViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new RechargeViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
