/*
 * Holds the badge view model's fully qualified class name as a map key string, plus a static field
 * of that type.
 */
package com.sysatra.feature.people;

public final class PeopleTabBadgeViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "com.sysatra.feature.people.PeopleTabBadgeViewModel";

  static PeopleTabBadgeViewModel keepFieldType;
}
