/*
 * Pairs the view model's fully qualified class name with a null static field typed as that class.
 */
package com.sysatra.feature.profile;

public final class LibraryScanSettingsViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static LibraryScanSettingsViewModel keepFieldType = null;

  public static String lazyClassKeyName = "com.sysatra.feature.profile.LibraryScanSettingsViewModel";
}
