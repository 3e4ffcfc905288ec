/*
 * Holds the class-name string Hilt uses as the map key for MemoirReaderViewModel's binding.
 */
package com.sysatra.feature.socialpublish.memoir.ui;

public final class MemoirReaderViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "com.sysatra.feature.socialpublish.memoir.ui.MemoirReaderViewModel";

  static MemoirReaderViewModel keepFieldType;
}
