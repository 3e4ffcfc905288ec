/*
 * Stores PeopleViewModel's fully qualified name as the map key string, plus a field of that type.
 */
package com.sysatra.feature.people;

public final class PeopleViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "com.sysatra.feature.people.PeopleViewModel";

  static PeopleViewModel keepFieldType;
}
