/*
 * Names the key of KeyModule's key-set entry. It must equal the view model's fully qualified class
 * name.
 */
package com.sysatra.feature.digitization;

public final class DigitizationFlowViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static DigitizationFlowViewModel keepFieldType;

  public static String lazyClassKeyName = "com.sysatra.feature.digitization.DigitizationFlowViewModel";
}
