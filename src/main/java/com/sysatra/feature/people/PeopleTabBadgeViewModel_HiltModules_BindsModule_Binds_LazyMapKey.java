/*
 * Holds the view model's fully qualified class name as a string map key, plus a static field of
 * that class's type.
 */
package com.sysatra.feature.people;

public final class PeopleTabBadgeViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "com.sysatra.feature.people.PeopleTabBadgeViewModel";

  static PeopleTabBadgeViewModel keepFieldType;
}
