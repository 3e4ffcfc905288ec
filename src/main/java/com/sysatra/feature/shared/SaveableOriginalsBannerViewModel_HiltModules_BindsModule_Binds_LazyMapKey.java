/*
 * Names the view model class as a string key for BindsModule.binds, so renaming the class requires
 * updating it.
 */
package com.sysatra.feature.shared;

public final class SaveableOriginalsBannerViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "com.sysatra.feature.shared.SaveableOriginalsBannerViewModel";

  static SaveableOriginalsBannerViewModel keepFieldType;
}
