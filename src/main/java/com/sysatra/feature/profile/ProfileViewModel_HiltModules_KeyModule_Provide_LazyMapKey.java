/*
 * Holds ProfileViewModel's fully qualified name as the lazy class key for the key-set entry.
 */
package com.sysatra.feature.profile;

public final class ProfileViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "com.sysatra.feature.profile.ProfileViewModel";

  static ProfileViewModel keepFieldType;
}
