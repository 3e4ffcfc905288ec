/*
 * Holds the KeyModule map key as a class-name string. keepFieldType keeps HiddenPeopleViewModel
 * referenced.
 */
package com.sysatra.feature.profile;

public final class HiddenPeopleViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static HiddenPeopleViewModel keepFieldType;

  public static String lazyClassKeyName = "com.sysatra.feature.profile.HiddenPeopleViewModel";
}
