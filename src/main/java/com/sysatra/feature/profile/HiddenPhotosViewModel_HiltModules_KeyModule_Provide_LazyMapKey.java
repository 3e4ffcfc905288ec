/*
 * Holds the view model's qualified class name as a lazy map key, beside a null static field typed
 * as HiddenPhotosViewModel.
 */
package com.sysatra.feature.profile;

public final class HiddenPhotosViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static HiddenPhotosViewModel keepFieldType = null;

  public static String lazyClassKeyName = "com.sysatra.feature.profile.HiddenPhotosViewModel";
}
