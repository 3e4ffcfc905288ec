/*
 * Holds the class-name string for MemoirReaderViewModel's key-set entry; it must equal the
 * ViewModel's fully qualified name.
 */
package com.sysatra.feature.socialpublish.memoir.ui;

public final class MemoirReaderViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "com.sysatra.feature.socialpublish.memoir.ui.MemoirReaderViewModel";

  static MemoirReaderViewModel keepFieldType;
}
