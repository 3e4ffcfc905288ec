package com.sysatra.feature.profile;

/**
 * Holds the fully qualified name of {@link AccountDeletionViewModel} used as its lazy class key.
 */
public final class AccountDeletionViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  /**
   * Must equal the ViewModel's fully qualified name; a rename or package move breaks the lookup.
   */
  public static String lazyClassKeyName = "com.sysatra.feature.profile.AccountDeletionViewModel";

  // References the ViewModel type for generated code.
  static AccountDeletionViewModel keepFieldType;
}
