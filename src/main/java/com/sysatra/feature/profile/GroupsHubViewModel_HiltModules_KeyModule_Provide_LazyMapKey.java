/*
 * Holds the KeyModule map key as a class-name string. keepFieldType keeps GroupsHubViewModel
 * referenced.
 */
package com.sysatra.feature.profile;

public final class GroupsHubViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static GroupsHubViewModel keepFieldType;

  public static String lazyClassKeyName = "com.sysatra.feature.profile.GroupsHubViewModel";
}
