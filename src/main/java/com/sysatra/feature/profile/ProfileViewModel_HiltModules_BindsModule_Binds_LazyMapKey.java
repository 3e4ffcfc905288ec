/*
 * Holds ProfileViewModel's fully qualified name, used as the string key for the lazy class-keyed
 * binding.
 */
package com.sysatra.feature.profile;

public final class ProfileViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "com.sysatra.feature.profile.ProfileViewModel";

  static ProfileViewModel keepFieldType;
}
