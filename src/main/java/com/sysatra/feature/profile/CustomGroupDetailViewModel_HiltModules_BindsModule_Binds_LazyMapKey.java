/*
 * Supplies the BindsModule map key as a class-name string, and keepFieldType keeps the view model
 * type referenced.
 */
package com.sysatra.feature.profile;

public final class CustomGroupDetailViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static CustomGroupDetailViewModel keepFieldType;

  public static String lazyClassKeyName = "com.sysatra.feature.profile.CustomGroupDetailViewModel";
}
