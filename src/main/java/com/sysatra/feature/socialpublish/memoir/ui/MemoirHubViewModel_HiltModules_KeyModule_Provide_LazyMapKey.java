/*
 * Holds the class-name string for MemoirHubViewModel's key-set entry; it must match the
 * ViewModel's fully qualified name.
 */
package com.sysatra.feature.socialpublish.memoir.ui;

public final class MemoirHubViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "com.sysatra.feature.socialpublish.memoir.ui.MemoirHubViewModel";

  static MemoirHubViewModel keepFieldType;
}
