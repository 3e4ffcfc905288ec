package com.sysatra.feature.profile;

/**
 * Holds the fully qualified name of {@link AddressBookViewModel} used as its lazy class key.
 */
public final class AddressBookViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  /**
   * Must equal the fully qualified class name; moving or renaming the class requires updating it.
   */
  public static String lazyClassKeyName = "com.sysatra.feature.profile.AddressBookViewModel";

  // References the ViewModel type for generated code.
  static AddressBookViewModel keepFieldType;
}
