/*
 * Holds the view model's fully qualified class name as a string map key, plus a static field
 * declared with that class type.
 */
package com.sysatra.feature.socialpublish.ui;

public final class SocialDraftEntryViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "com.sysatra.feature.socialpublish.ui.SocialDraftEntryViewModel";

  static SocialDraftEntryViewModel keepFieldType;
}
