/*
 * Holds the fully qualified PrintViewModel name used as the map key for the binds entry.
 */
package com.sysatra.feature.print;

public final class PrintViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "com.sysatra.feature.print.PrintViewModel";

  static PrintViewModel keepFieldType;
}
