/*
 * Holds the key set entry's class key string, which must match the view model's fully qualified
 * class name.
 */
package com.sysatra.feature.socialpublish.memoir.ui;

public final class MemoirGenerationViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static MemoirGenerationViewModel keepFieldType;

  public static String lazyClassKeyName = "com.sysatra.feature.socialpublish.memoir.ui.MemoirGenerationViewModel";
}
