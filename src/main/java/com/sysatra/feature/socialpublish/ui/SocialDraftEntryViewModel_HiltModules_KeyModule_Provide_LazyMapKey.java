/*
 * Keeps the same class-name string as the binds-side key, with a static field declared as the view
 * model type.
 */
package com.sysatra.feature.socialpublish.ui;

public final class SocialDraftEntryViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "com.sysatra.feature.socialpublish.ui.SocialDraftEntryViewModel";

  static SocialDraftEntryViewModel keepFieldType;
}
