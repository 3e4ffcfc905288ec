/*
 * Carries the view model's class name as the key for its entry in the key set.
 */
package com.sysatra.feature.billing;

public final class MembershipViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static MembershipViewModel keepFieldType;

  public static String lazyClassKeyName = "com.sysatra.feature.billing.MembershipViewModel";
}
