/*
 * Holds the key-set entry's class-name string, alongside a null static field typed as
 * LibraryScanSettingsViewModel.
 */
package com.sysatra.feature.profile;

public final class LibraryScanSettingsViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static LibraryScanSettingsViewModel keepFieldType = null;

  public static String lazyClassKeyName = "com.sysatra.feature.profile.LibraryScanSettingsViewModel";
}
