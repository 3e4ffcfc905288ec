/*
 * Holds the BindsModule map key as a class-name string. keepFieldType keeps
 * HiddenPhotosGateViewModel referenced.
 */
package com.sysatra.feature.profile;

public final class HiddenPhotosGateViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static HiddenPhotosGateViewModel keepFieldType;

  public static String lazyClassKeyName = "com.sysatra.feature.profile.HiddenPhotosGateViewModel";
}
