/*
 * Holds the KeyModule map key as a class-name string. keepFieldType keeps
 * HiddenPhotosGateViewModel referenced.
 */
package com.sysatra.feature.profile;

public final class HiddenPhotosGateViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static HiddenPhotosGateViewModel keepFieldType;

  public static String lazyClassKeyName = "com.sysatra.feature.profile.HiddenPhotosGateViewModel";
}
