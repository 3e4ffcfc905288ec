/*
 * Holds the lazy map key name for the KeyModule entry, which is the same class name the
 * BindsModule key uses.
 */
package com.sysatra.feature.billing;

public final class RestorePacksViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "com.sysatra.feature.billing.RestorePacksViewModel";

  static RestorePacksViewModel keepFieldType;
}
