package com.sysatra.feature.profile;

/**
 * Holds the fully qualified name of {@link AddressBookViewModel} used as its lazy class key.
 */
public final class AddressBookViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  /**
   * Must match the class name exactly, or the key no longer resolves.
   */
  public static String lazyClassKeyName = "com.sysatra.feature.profile.AddressBookViewModel";

  // References the ViewModel type for generated code.
  static AddressBookViewModel keepFieldType;
}
