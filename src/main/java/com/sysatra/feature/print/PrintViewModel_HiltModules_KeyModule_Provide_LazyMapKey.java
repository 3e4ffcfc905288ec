/*
 * Holds the PrintViewModel class name used as the map key for the key-set entry.
 */
package com.sysatra.feature.print;

public final class PrintViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "com.sysatra.feature.print.PrintViewModel";

  static PrintViewModel keepFieldType;
}
