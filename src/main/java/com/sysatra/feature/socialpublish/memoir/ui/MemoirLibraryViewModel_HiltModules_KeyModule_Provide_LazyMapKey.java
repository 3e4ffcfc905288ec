/*
 * Holds the class-name string for MemoirLibraryViewModel's key-set entry, which must equal the
 * ViewModel's fully qualified name.
 */
package com.sysatra.feature.socialpublish.memoir.ui;

public final class MemoirLibraryViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "com.sysatra.feature.socialpublish.memoir.ui.MemoirLibraryViewModel";

  static MemoirLibraryViewModel keepFieldType;
}
