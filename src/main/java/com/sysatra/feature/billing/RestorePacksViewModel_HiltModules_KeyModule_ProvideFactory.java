/*
 * Exposes KeyModule.provide() as a Factory<Boolean> and reuses one instance for every create()
 * call.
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
public final class RestorePacksViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  // Returns the shared instance, which is built the first time the holder class is initialized.
  public static RestorePacksViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return RestorePacksViewModel_HiltModules.KeyModule.provide();
  }

  // The JVM initializes this holder class once, on first access, so concurrent create() calls
  // still see a single instance.
  private static final class InstanceHolder {
    static final RestorePacksViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new RestorePacksViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
