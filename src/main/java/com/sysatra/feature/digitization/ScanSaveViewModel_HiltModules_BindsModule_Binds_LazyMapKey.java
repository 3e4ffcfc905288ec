/*
 * Names the map key of BindsModule's entry. It must match the view model's fully qualified class
 * name.
 */
package com.sysatra.feature.digitization;

public final class ScanSaveViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static ScanSaveViewModel keepFieldType;

  public static String lazyClassKeyName = "com.sysatra.feature.digitization.ScanSaveViewModel";
}
