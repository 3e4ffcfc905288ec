/*
 * Gives the BindsModule map entry its class key as a plain name string, so the key can be matched
 * without loading the view model class.
 */
package com.sysatra.feature.socialpublish.ui;

public final class SocialPublishTimelineViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "com.sysatra.feature.socialpublish.ui.SocialPublishTimelineViewModel";

  // Keeps the key type referenced.
  static SocialPublishTimelineViewModel keepFieldType;
}
