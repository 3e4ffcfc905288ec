/*
 * Pairs the long-form draft resume view model's class-name string, used as its map key, with a
 * field of that type.
 */
package com.sysatra.feature.socialpublish.ui;

public final class LongformDraftResumeViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static LongformDraftResumeViewModel keepFieldType;

  public static String lazyClassKeyName = "com.sysatra.feature.socialpublish.ui.LongformDraftResumeViewModel";
}
