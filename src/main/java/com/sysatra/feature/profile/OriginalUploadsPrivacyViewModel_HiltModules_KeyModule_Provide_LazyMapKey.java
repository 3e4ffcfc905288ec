/*
 * Keeps OriginalUploadsPrivacyViewModel's qualified name for the key-set entry, with a null static
 * field typed as that view model.
 */
package com.sysatra.feature.profile;

public final class OriginalUploadsPrivacyViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static OriginalUploadsPrivacyViewModel keepFieldType = null;

  public static String lazyClassKeyName = "com.sysatra.feature.profile.OriginalUploadsPrivacyViewModel";
}
