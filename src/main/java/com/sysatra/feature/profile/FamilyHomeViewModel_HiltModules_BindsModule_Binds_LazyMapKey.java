/*
 * Holds the BindsModule map key as a class-name string. keepFieldType keeps FamilyHomeViewModel
 * referenced.
 */
package com.sysatra.feature.profile;

public final class FamilyHomeViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static FamilyHomeViewModel keepFieldType;

  public static String lazyClassKeyName = "com.sysatra.feature.profile.FamilyHomeViewModel";
}
