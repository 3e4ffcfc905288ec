/*
 * Stores PersonDetailViewModel's fully qualified name as a map key string, plus a field of that
 * type.
 */
package com.sysatra.feature.people;

public final class PersonDetailViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "com.sysatra.feature.people.PersonDetailViewModel";

  static PersonDetailViewModel keepFieldType;
}
