/*
 * Names the key of KeyModule's key-set entry. It must equal the view model's fully qualified class
 * name.
 */
package com.sysatra.feature.digitization;

public final class RestoreWorkbenchViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static RestoreWorkbenchViewModel keepFieldType;

  public static String lazyClassKeyName = "com.sysatra.feature.digitization.RestoreWorkbenchViewModel";
}
