/*
 * Holds the view model's class key as a string, which must equal its fully qualified class name.
 */
package com.sysatra.feature.socialpublish.memoir.ui;

public final class CharacterSketchHistoryViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static CharacterSketchHistoryViewModel keepFieldType;

  public static String lazyClassKeyName = "com.sysatra.feature.socialpublish.memoir.ui.CharacterSketchHistoryViewModel";
}
