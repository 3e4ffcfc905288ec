/*
 * Stores PersonDetailViewModel's fully qualified name as the key-set map key string, plus a field
 * of that type.
 */
package com.sysatra.feature.people;

public final class PersonDetailViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "com.sysatra.feature.people.PersonDetailViewModel";

  static PersonDetailViewModel keepFieldType;
}
