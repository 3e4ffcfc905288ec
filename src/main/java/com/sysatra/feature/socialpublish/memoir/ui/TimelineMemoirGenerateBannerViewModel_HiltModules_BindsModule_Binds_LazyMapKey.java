/*
 * Holds the fully qualified name of the class that serves as the binds module's lazy map key, so
 * the key can be matched by string.
 */
package com.sysatra.feature.socialpublish.memoir.ui;

public final class TimelineMemoirGenerateBannerViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName;

  static {
    // Must equal TimelineMemoirGenerateBannerViewModel's full name; moving or renaming the class
    // without updating it breaks the match.
    lazyClassKeyName = "com.sysatra.feature.socialpublish.memoir.ui.TimelineMemoirGenerateBannerViewModel";
  }

  // Keeps the key class referenced so it survives shrinking.
  @SuppressWarnings({
      "NonFinalStaticField",
      "UnusedVariable"
  })
  static TimelineMemoirGenerateBannerViewModel keepFieldType;
}
