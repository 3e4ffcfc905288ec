/*
 * Holds the BindsModule map key as a class-name string. keepFieldType keeps HiddenPeopleViewModel
 * referenced.
 */
package com.sysatra.feature.profile;

public final class HiddenPeopleViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static HiddenPeopleViewModel keepFieldType;

  public static String lazyClassKeyName = "com.sysatra.feature.profile.HiddenPeopleViewModel";
}
