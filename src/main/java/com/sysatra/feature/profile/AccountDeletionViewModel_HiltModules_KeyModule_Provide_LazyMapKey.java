package com.sysatra.feature.profile;

/**
 * Holds the fully qualified name of {@link AccountDeletionViewModel} used as its lazy class key.
 */
public final class AccountDeletionViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  /**
   * Must match the class name exactly; a stale string breaks the key lookup.
   */
  public static String lazyClassKeyName = "com.sysatra.feature.profile.AccountDeletionViewModel";

  // References the ViewModel type for generated code.
  static AccountDeletionViewModel keepFieldType;
}
