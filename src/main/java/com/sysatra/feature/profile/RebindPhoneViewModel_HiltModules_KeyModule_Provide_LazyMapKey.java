/*
 * Holds RebindPhoneViewModel's fully qualified name, used as the lazy class key for its key-set
 * entry.
 */
package com.sysatra.feature.profile;

public final class RebindPhoneViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "com.sysatra.feature.profile.RebindPhoneViewModel";

  static RebindPhoneViewModel keepFieldType;
}
