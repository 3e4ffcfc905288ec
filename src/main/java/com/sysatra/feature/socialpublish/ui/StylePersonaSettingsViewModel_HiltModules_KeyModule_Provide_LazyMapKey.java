/*
 * Gives the KeyModule key-set entry its class key as a plain name string, so the key can be
 * matched without loading the view model class.
 */
package com.sysatra.feature.socialpublish.ui;

public final class StylePersonaSettingsViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "com.sysatra.feature.socialpublish.ui.StylePersonaSettingsViewModel";

  // Keeps the key type referenced.
  static StylePersonaSettingsViewModel keepFieldType;
}
