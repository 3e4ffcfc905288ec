/*
 * Holds the KeyModule map key as a class-name string. keepFieldType keeps FamilyHomeViewModel
 * referenced.
 */
package com.sysatra.feature.profile;

public final class FamilyHomeViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static FamilyHomeViewModel keepFieldType;

  public static String lazyClassKeyName = "com.sysatra.feature.profile.FamilyHomeViewModel";
}
