/*
 * Carries the same class-name key as the binds side, with a field declared as
 * SocialDraftViewModel.
 */
package com.sysatra.feature.socialpublish.ui;

public final class SocialDraftViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "com.sysatra.feature.socialpublish.ui.SocialDraftViewModel";

  static SocialDraftViewModel keepFieldType;
}
