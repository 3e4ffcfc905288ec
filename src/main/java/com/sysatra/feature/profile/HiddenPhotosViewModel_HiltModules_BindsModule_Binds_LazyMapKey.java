/*
 * Holds the BindsModule map key as a class-name string. keepFieldType keeps HiddenPhotosViewModel
 * referenced.
 */
package com.sysatra.feature.profile;

public final class HiddenPhotosViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static HiddenPhotosViewModel keepFieldType;

  public static String lazyClassKeyName = "com.sysatra.feature.profile.HiddenPhotosViewModel";
}
