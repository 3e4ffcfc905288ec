package com.sysatra.feature.socialpublish.ui;

public final class LongformCollabEntryViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  /**
   * Must equal the class's fully qualified name, or lookups by key miss.
   */
  public static String lazyClassKeyName = "com.sysatra.feature.socialpublish.ui.LongformCollabEntryViewModel";

  // Field used to keep the type used in bindings expression
  static LongformCollabEntryViewModel keepFieldType;
}
