/*
 * Holds the fully qualified name of the class keying the binds module's lazy map entry, so it can
 * be matched by string.
 */
package com.sysatra.feature.socialpublish.memoir.ui;

public final class TimelinePosterExportViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName;

  static {
    // Must equal TimelinePosterExportViewModel's full name; changing the class's package or name
    // requires updating it.
    lazyClassKeyName = "com.sysatra.feature.socialpublish.memoir.ui.TimelinePosterExportViewModel";
  }

  // Keeps the key class referenced so it survives shrinking.
  @SuppressWarnings({
      "NonFinalStaticField",
      "UnusedVariable"
  })
  static TimelinePosterExportViewModel keepFieldType;
}
