/*
 * Holds the class-name string Hilt uses as the lazy map key for MemoirHubViewModel's binding.
 */
package com.sysatra.feature.socialpublish.memoir.ui;

public final class MemoirHubViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "com.sysatra.feature.socialpublish.memoir.ui.MemoirHubViewModel";

  static MemoirHubViewModel keepFieldType;
}
