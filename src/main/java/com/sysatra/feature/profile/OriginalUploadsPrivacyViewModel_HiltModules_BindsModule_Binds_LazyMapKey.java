/*
 * Records OriginalUploadsPrivacyViewModel's fully qualified name as a map key, together with a
 * null static field typed as it.
 */
package com.sysatra.feature.profile;

public final class OriginalUploadsPrivacyViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static OriginalUploadsPrivacyViewModel keepFieldType = null;

  public static String lazyClassKeyName = "com.sysatra.feature.profile.OriginalUploadsPrivacyViewModel";
}
