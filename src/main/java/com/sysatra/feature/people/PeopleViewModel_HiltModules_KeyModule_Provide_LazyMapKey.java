/*
 * Holds PeopleViewModel's fully qualified name as a map key string, plus a field of that type.
 */
package com.sysatra.feature.people;

public final class PeopleViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "com.sysatra.feature.people.PeopleViewModel";

  static PeopleViewModel keepFieldType;
}
