package com.sysatra.feature.socialpublish.ui;

public final class LongformArticleEntryViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  /**
   * Must equal the class's fully qualified name, or lookups by key miss.
   */
  public static String lazyClassKeyName = "com.sysatra.feature.socialpublish.ui.LongformArticleEntryViewModel";

  // Field used to keep the type used in bindings expression
  static LongformArticleEntryViewModel keepFieldType;
}
