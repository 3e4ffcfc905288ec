/*
 * Holds the fully qualified class name used as the lazy key for the BindsModule map entry.
 */
package com.sysatra.feature.billing;

public final class RestorePacksViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "com.sysatra.feature.billing.RestorePacksViewModel";

  /**
   * Typed as RestorePacksViewModel so the name string stays tied to that class.
   */
  static RestorePacksViewModel keepFieldType;
}
