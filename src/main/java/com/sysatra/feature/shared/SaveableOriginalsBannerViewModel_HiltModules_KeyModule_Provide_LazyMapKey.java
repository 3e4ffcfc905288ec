/*
 * Holds the same class-name key as its BindsModule counterpart, here for KeyModule.provide; the
 * two strings must agree.
 */
package com.sysatra.feature.shared;

public final class SaveableOriginalsBannerViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "com.sysatra.feature.shared.SaveableOriginalsBannerViewModel";

  static SaveableOriginalsBannerViewModel keepFieldType;
}
