package com.sysatra.feature.profile;

/**
 * Holds the fully qualified name of {@link BindPhoneCredentialViewModel} used as its lazy class key.
 */
public final class BindPhoneCredentialViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  /**
   * Must equal the ViewModel's fully qualified name; a rename or package move breaks the lookup.
   */
  public static String lazyClassKeyName = "com.sysatra.feature.profile.BindPhoneCredentialViewModel";

  // References the ViewModel type for generated code.
  static BindPhoneCredentialViewModel keepFieldType;
}
