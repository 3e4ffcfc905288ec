package com.sysatra.feature.socialpublish.ui;

public final class LongformDraftResumeViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  /**
   * Must equal the class's fully qualified name, or lookups by key miss.
   */
  public static String lazyClassKeyName = "com.sysatra.feature.socialpublish.ui.LongformDraftResumeViewModel";

  // Field used to keep the type used in bindings expression
  static LongformDraftResumeViewModel keepFieldType;
}
