/*
 * Holds the fully qualified view model name used as the lazy map key for the BindsModule binding.
 */
package com.sysatra.feature.billing;

public final class RechargeViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "com.sysatra.feature.billing.RechargeViewModel";

  /**
   * Typed as RechargeViewModel so the name string stays linked to that class.
   */
  static RechargeViewModel keepFieldType;
}
