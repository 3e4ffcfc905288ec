/*
 * Holds the lazy map key name for the KeyModule entry, matching the BindsModule key name.
 */
package com.sysatra.feature.billing;

public final class RechargeViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "com.sysatra.feature.billing.RechargeViewModel";

  static RechargeViewModel keepFieldType;
}
