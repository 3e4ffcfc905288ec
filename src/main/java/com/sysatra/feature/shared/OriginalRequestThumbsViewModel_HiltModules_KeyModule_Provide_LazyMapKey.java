/*
 * Holds the class name string used as the lazy map key for the KeyModule entry.
 */
package com.sysatra.feature.shared;

public final class OriginalRequestThumbsViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "com.sysatra.feature.shared.OriginalRequestThumbsViewModel";

  static OriginalRequestThumbsViewModel keepFieldType;
}
