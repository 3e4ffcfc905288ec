/*
 * Holds the fully qualified class name Hilt uses as the map key for MemoirLibraryViewModel's
 * binding.
 */
package com.sysatra.feature.socialpublish.memoir.ui;

public final class MemoirLibraryViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "com.sysatra.feature.socialpublish.memoir.ui.MemoirLibraryViewModel";

  static MemoirLibraryViewModel keepFieldType;
}
