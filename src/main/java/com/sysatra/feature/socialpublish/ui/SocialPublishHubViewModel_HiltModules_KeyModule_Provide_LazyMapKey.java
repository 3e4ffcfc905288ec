/*
 * Gives the KeyModule key-set entry its class key as a plain name string, so the key can be
 * matched without loading the class.
 */
package com.sysatra.feature.socialpublish.ui;

public final class SocialPublishHubViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "com.sysatra.feature.socialpublish.ui.SocialPublishHubViewModel";

  // Keeps the key type referenced.
  static SocialPublishHubViewModel keepFieldType;
}
